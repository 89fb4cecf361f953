/*
 * Launches the game and binds the SDK to this Activity. Each lifecycle callback runs its super
 * call first and then passes this Activity on; onDestroy is the one exception and forwards before
 * its super call.
 */
package com.alvitia.qyj3d.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alvitia.qyj3d.ISdkManager;
import com.alvitia.qyj3d.sdk.xw.XinWanSdkManager;

/**
 * The game's launcher Activity. It creates the platform's ISdkManager, which the engine reaches
 * through sdkManager, and forwards the Activity's lifecycle to it.
 */
public class UnityMainActivity extends Activity {
    private static final String TAG = "Unity";
    /**
     * Static so the engine side can reach it without an Activity reference. It is null until
     * onCreate runs, and each new Activity instance replaces it.
     */
    public static ISdkManager sdkManager;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the forward below, because every later callback dereferences this
        // field.
        sdkManager = new XinWanSdkManager();
        sdkManager.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdkManager.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdkManager.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdkManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdkManager.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdkManager.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Forwarded before super.onDestroy, so the SDK sees the Activity before its teardown.
        sdkManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkManager.onActivityResult(this, requestCode, resultCode, data);
    }
}
