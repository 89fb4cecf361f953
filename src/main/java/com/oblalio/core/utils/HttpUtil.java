/*
 * Sends a map as a JSON body to a url through one shared OkHttpClient, without waiting for the
 * answer.
 */
package com.oblalio.core.utils;

import com.google.gson.Gson;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a map as JSON. The system property zw.server (e.g. http://127.0.0.1:8080) takes the place
 * of the platform's host, https://api.gameplatform.example, in every request.
 */
public class HttpUtil {
    private static final String PLATFORM_HOST = "https://api.gameplatform.example";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final HttpUtil INSTANCE = new HttpUtil();
    private final OkHttpClient client = new OkHttpClient();

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    public void post(String url, Map<String, Object> params, Callback callback) {
        String server = System.getProperty("zw.server");
        if (server != null && url.startsWith(PLATFORM_HOST)) {
            url = server + url.substring(PLATFORM_HOST.length());
        }
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON, new Gson().toJson(params))).build();
        // enqueue returns at once; the callback runs later on an OkHttp thread.
        client.newCall(request).enqueue(callback);
    }
}
