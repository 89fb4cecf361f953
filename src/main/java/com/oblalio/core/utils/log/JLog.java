/*
 * A tagged logcat writer that joins its arguments with spaces; verbose and debug output stay off
 * until init(true).
 */
package com.oblalio.core.utils.log;

import android.util.Log;

/**
 * Debug log that joins its arguments; v and d print only after init(true).
 */
public class JLog {
    private static final String TAG = "JLog";
    private static boolean debug;

    public static void init(boolean enable) {
        debug = enable;
    }

    public static void v(Object... msgs) {
        if (debug) {
            Log.v(TAG, join(msgs));
        }
    }

    public static void d(Object... msgs) {
        if (debug) {
            Log.d(TAG, join(msgs));
        }
    }

    /**
     * Errors print whatever init set.
     */
    public static void e(Object... msgs) {
        Log.e(TAG, join(msgs));
    }

    /**
     * Each argument is followed by a space, and trim drops the last one; v("id", 7, null) logs "id
     * 7 null".
     */
    private static String join(Object... msgs) {
        StringBuilder text = new StringBuilder();
        for (Object msg : msgs) {
            text.append(msg).append(' ');
        }
        return text.toString().trim();
    }
}
