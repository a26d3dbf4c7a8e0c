/*
 * Stand-in for Crashlytics, the crash-report service, which no registry serves. It is the kit
 * that LoginActivity hands to Fabric.with; it collects and sends nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
