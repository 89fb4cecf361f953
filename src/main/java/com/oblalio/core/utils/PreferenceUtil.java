/*
 * Reads and writes booleans and strings in one private preferences file that the SDK shares.
 */
package com.oblalio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static final String NAME = "zw_sdk_pref";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        // False when the key was never stored.
        return get(context).getBoolean(key, false);
    }

    /**
     * apply returns before the write reaches disk, though later reads in this process see the new
     * value.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // Null when the key was never stored.
        return get(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
