/*
 * Parses JSON text into a given class with one shared Gson instance; AccountHttpHelper uses it for
 * code-0 answers.
 */
package com.oblalio.core.utils;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T getJsonObject(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
