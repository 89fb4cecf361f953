/*
 * Writes tagged logcat lines; d and w follow a switch that starts on, while e always writes.
 * String.valueOf prints a null message as "null".
 */
package com.oblalio.core.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "UnionSDK";
    private static boolean enable = true;

    public static void enableLog() {
        enable = true;
    }

    public static void disableLog() {
        enable = false;
    }

    public static void d(String msg) {
        if (enable) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        if (enable) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
