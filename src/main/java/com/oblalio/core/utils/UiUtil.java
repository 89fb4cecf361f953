/*
 * UI helpers: runtime permission requests, toasts from any thread, and checks for a phone number
 * and a verify code that show a toast on bad input.
 */
package com.oblalio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.oblalio.core.permission.PermissionCallBack;

import java.util.ArrayList;
import java.util.List;

public class UiUtil {

    /**
     * Asks the Activity for the permissions not yet granted, then goes on with callBack at once:
     * the answer does not hold it up.
     */
    public static void requestSelfPermission(Context context, int requestCode, PermissionCallBack callBack, String... permissions) {
        // Collect only the permissions not yet granted.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Asks only when something is missing, the context is an Activity and the API level is 23
        // or higher; the answer arrives in that Activity under requestCode.
        if (!missing.isEmpty() && context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), requestCode);
        }
        // Runs right after the request, before the user answers.
        if (callBack != null) {
            callBack.onCallBack();
        }
    }

    /**
     * Uses request code 0 and no callback.
     */
    public static void requestSelfPermission(Context context, String... permissions) {
        requestSelfPermission(context, 0, null, permissions);
    }

    /**
     * Must be called on a thread with a Looper, such as the main thread; the OnUiThread variants
     * post instead.
     */
    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastOnUiThread(Context context, String msg) {
        toastOnUiThread(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToastOnUiThread(Context context, String msg) {
        toastOnUiThread(context, msg, Toast.LENGTH_LONG);
    }

    private static void toastOnUiThread(final Context context, final String msg, final int duration) {
        // Posting to the main looper lets background threads, such as OkHttp callbacks, show
        // toasts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });
    }

    /**
     * A mainland mobile number: 11 digits starting with 1. Otherwise a toast, and false.
     */
    public static boolean validateTel(Context context, String phone) {
        // The whole string must match: "12345678901" passes, while ten digits, a leading 0 or a
        // +86 prefix fail, and so does null.
        if (phone == null || !phone.matches("1\\d{10}")) {
            showShortToast(context, "请输入正确的手机号～");
            return false;
        }
        return true;
    }

    /**
     * A six-digit verify code. Otherwise a toast, and false.
     */
    public static boolean validateSmsCode(Context context, String code) {
        // Exactly six digits: "123456" passes, while "12345" and "12345a" fail.
        if (code == null || !code.matches("\\d{6}")) {
            showShortToast(context, "请输入正确的验证码～");
            return false;
        }
        return true;
    }
}
