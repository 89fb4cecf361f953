/*
 * Singleton that holds the device facts reports carry. init reads the app's version code and the
 * ANDROID_ID, and getExtraData adds build fields, the oaid and an emulator flag. Until init runs,
 * getVersionCode returns 0, getIMEI returns an empty string and is_emulator is false.
 */
package com.oblalio.core.common.bean;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.oblalio.core.utils.PreferenceUtil;

import java.util.HashMap;

/**
 * The device's facts that reports carry. oaid stays null until MiitHelper has asked for it.
 */
public class DeviceInfo {
    public static String oaid;
    private static final DeviceInfo INSTANCE = new DeviceInfo();
    private Context mContext;
    private int versionCode;
    /**
     * Holds the Settings.Secure ANDROID_ID value.
     */
    private String imei;

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public DeviceInfo init(Context context) {
        mContext = context;
        try {
            // Any failure to read the PackageInfo, such as the package not being found, sets the
            // version code to 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            versionCode = 0;
        }
        imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return this;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getIMEI() {
        return imei == null ? "" : imei;
    }

    /**
     * A new map each call, so callers may add their own keys.
     */
    public HashMap<String, Object> getExtraData() {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("oaid", oaid == null ? "" : oaid);
        extra.put("brand", Build.BRAND);
        extra.put("model", Build.MODEL);
        extra.put("os_version", Build.VERSION.RELEASE);
        // Reads the stored is_emulator1 flag, and is false when init never supplied a context.
        extra.put("is_emulator", mContext != null && PreferenceUtil.getBoolean(mContext, "is_emulator1"));
        return extra;
    }
}
