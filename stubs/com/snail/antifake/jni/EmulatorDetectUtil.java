package com.snail.antifake.jni;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the emulator-check library: judges from the device's Build values alone whether it
 * is an emulator.
 */
public class EmulatorDetectUtil {

    public static boolean isEmulator(Context context) {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || String.valueOf(Build.HARDWARE).matches("goldfish|ranchu")
                || String.valueOf(Build.PRODUCT).startsWith("sdk");
    }
}
