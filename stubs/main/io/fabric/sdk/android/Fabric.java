/*
 * Stand-in for Fabric, which starts the crash-report kits and which no registry serves. It
 * records which kits were started and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    public static void with(Context context, Object... kitsToStart) {
        kits.addAll(Arrays.asList(kitsToStart));
        Log.i("Fabric", "crash reports stand-in: " + kits.size() + " kit(s) started, nothing is sent");
    }
}
