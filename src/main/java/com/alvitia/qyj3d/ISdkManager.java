/*
 * Declares the bridge between the Unity game and a platform SDK: forwarding of the Activity
 * lifecycle, init, login and account switching, exit, pay, role and session reports, channel
 * queries, share and an OAID query. UnityMainActivity builds one implementation in its onCreate,
 * keeps it in a static field and passes its own lifecycle callbacks through it. The remaining
 * methods are left for the game to call. Most methods take the Activity, and many also take a
 * Context. Several reports come in two shapes: one passes each field as its own String, and a New
 * variant takes a single JSON string.
 */
package com.alvitia.qyj3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * What the Unity game calls on the platform SDK; UnityMainActivity holds the one in use.
 */
public interface ISdkManager {
    /**
     * UnityMainActivity calls this right after creating the manager and after super.onCreate, so
     * it comes before every other lifecycle method the Activity forwards.
     */
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onStart(Activity activity);

    void onStop(Activity activity);

    /**
     * The Activity forwards this before its super.onDestroy; the other lifecycle calls it forwards
     * come after the super call.
     */
    void onDestroy(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    /**
     * The Activity's request and result codes are passed on unchanged.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    void onWindowAttributesChanged(Activity activity, WindowManager.LayoutParams params);

    void initSdk(Activity activity, Context context);

    void login(Activity activity, Context context, String customInfo);

    void onLoginVerifyed(Activity activity, String data);

    void switchAccount(Activity activity, Context context);

    void showExitDialog(Activity activity, Context context);

    void exitGame();

    /**
     * Every value arrives as a String, the amount and level included; payNew takes a single JSON
     * string instead.
     */
    void pay(Activity activity, Context context, String roleId, String roleName, String roleLv, String serverId, String serverName, String amount, String exchange, String productId, String productName, String productDesc, String custom);

    void payNew(Activity activity, Context context, String dataJsonStr);

    boolean hasChannelCenter(Context context);

    void openChannelCenter(Activity activity, Context context);

    void logoutSuccess();

    boolean hasExitDialog(Context context);

    boolean hasSwitchAccount();

    /**
     * createRoleLog, roleLvUpgradeLog and enterSceneLog share one parameter list, and each has a
     * New variant that takes one JSON string.
     */
    void createRoleLog(Activity activity, Context context, String roleId, String roleName, String roleType, String roleLv, String roleVipLv, String roleSex, String roleCTime, String partyName, String serverId, String serverName, String diamond, String moneyType, String custom);

    void roleLvUpgradeLog(Activity activity, Context context, String roleId, String roleName, String roleType, String roleLv, String roleVipLv, String roleSex, String roleCTime, String partyName, String serverId, String serverName, String diamond, String moneyType, String custom);

    void enterSceneLog(Activity activity, Context context, String roleId, String roleName, String roleType, String roleLv, String roleVipLv, String roleSex, String roleCTime, String partyName, String serverId, String serverName, String diamond, String moneyType, String custom);

    void createRoleLogNew(Activity activity, Context context, String dataJsonStr);

    void roleLvUpgradeLogNew(Activity activity, Context context, String dataJsonStr);

    void enterSceneLogNew(Activity activity, Context context, String dataJsonStr);

    void buyItemLog(Activity activity, Context context, String custom);

    boolean hasLogout();

    String getGameChannelId(Activity activity);

    String getChannelParameter1();

    String getChannelParameter2();

    void logout(Activity activity, Context context);

    void getRealNameInfo(Activity activity);

    void exitGameLog(Activity activity, Context context, String dataJsonStr);

    void enterServerLog(Activity activity, Context context, String dataJsonStr);

    void loginLog(Activity activity, Context context, String dataJsonStr);

    void logoutLog(Activity activity, Context context, String dataJsonStr);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onBackPressed(Activity activity);

    String getSuportShareType();

    void share(Activity activity, String playInfoJson, String shareDataJson);

    String getOaidFromSDK();
}
