package com.oblalio.core;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the SDK's static helpers.
 */
public class UnionApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
