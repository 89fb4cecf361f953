/*
 * Reads the app's platform settings from its manifest meta-data into one shared instance, which
 * ServiceInfo uses for the app id, channel and sign key. Until init runs, the string getters
 * return null and isDebugEnable returns false. init never touches gameRight, which holds whatever
 * setGameRight last stored.
 */
package com.oblalio.core.common.bean;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's platform settings, read from the manifest's meta-data: ZW_APPID, ZW_CHANNEL,
 * ZW_APPKEY and ZW_DEBUG.
 */
public class SdkInfo {
    private static final SdkInfo INSTANCE = new SdkInfo();
    private String appId;
    private String unionChannel;
    private String appKey;
    private boolean debugEnable;
    private String packageName;
    private String gameRight;

    public static SdkInfo getInstance() {
        return INSTANCE;
    }

    public SdkInfo init(Context context) {
        packageName = context.getPackageName();
        Bundle metaData = null;
        try {
            // A missing package is only printed; metaData stays null and is replaced below, so the
            // reads still run.
            metaData = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (metaData == null) {
            metaData = new Bundle();
        }
        // String.valueOf turns an absent key into the text "null", and a number such as an integer
        // app id into its decimal text.
        appId = String.valueOf(metaData.get("ZW_APPID"));
        unionChannel = String.valueOf(metaData.get("ZW_CHANNEL"));
        appKey = String.valueOf(metaData.get("ZW_APPKEY"));
        // False when the key is absent or is not a boolean.
        debugEnable = metaData.getBoolean("ZW_DEBUG", false);
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public String getUnionChannel() {
        return unionChannel;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isDebugEnable() {
        return debugEnable;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getGameRight() {
        return gameRight;
    }

    public void setGameRight(String gameRight) {
        this.gameRight = gameRight;
    }
}
