/*
 * Stand-in for Fabric, which starts the crash-report kits and which no registry serves. It logs
 * the kits it is given and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "crash reports stand-in: " + kits.length + " kit(s) started, nothing is sent");
    }
}
