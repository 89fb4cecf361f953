/*
 * Connects the game's ISdkManager calls to UnionSDK and reports each outcome back to Unity through
 * SdkUnityFunction.CBUnity, using a named callback per feature. onCreate must run first, because
 * it stores the activity that init, login, exit, pay and the lifecycle forwards pass to the SDK.
 * Login takes two steps: login() sends Unity the authorize code, and onLoginVerifyed later
 * receives the verified account, stores its token in accessToken and hands the user info to
 * UnionSDK. payNew reads that stored token, and the role-event methods share parseJson to rename
 * the game's fields to the SDK's keys.
 */
package com.alvitia.qyj3d.sdk.xw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.alvitia.qyj3d.ISdkManager;
import com.alvitia.qyj3d.MainApplication;
import com.alvitia.qyj3d.PublicTool;
import com.alvitia.qyj3d.SdkUnityFunction;
import com.alvitia.qyj3d.activity.UnityMainActivity;
import com.oblalio.core.UnionSDK;
import com.oblalio.core.common.bean.PayInfo;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.interfaces.ExitCallBack;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.server.login.LoginResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class XinWanSdkManager implements ISdkManager {
    /**
     * Set only in onCreate and null before it; the lifecycle forwards ignore their own activity
     * parameter and pass this stored one instead.
     */
    private Activity thisActivity = null;
    /**
     * Set by onLoginVerifyed and read by payNew and maskToken; no method here clears it, so it
     * keeps the last verified token after a logout.
     */
    private String accessToken = null;

    /**
     * Registered in initSdk, so SDK logouts reach it only after initSdk has run; success tells
     * Unity through logoutSuccess, while failure is only logged and Unity hears nothing.
     */
    private UnionCallBack logoutListener = new UnionCallBack() {
        @Override
        public void onSuccess(Object s) {
            UnityMainActivity.log("logout success");
            logoutSuccess();//Unity返回
        }

        @Override
        public void onFailure(String s) {
            UnityMainActivity.log("logout failure");
        }
    };

    // 日志输出时隐藏access_token
    private String maskToken(String text) {
        // The empty check matters: replacing an empty string would insert the mask between every
        // character, e.g. "ab" would become "***a***b***".
        if (accessToken == null || accessToken.isEmpty()) {
            return text;
        }
        return text.replace(accessToken, "***");
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        thisActivity = activity;//保存本地Activity
        UnionSDK.getInstance().onCreate(activity, savedInstanceState);//融合sdk加载代码
    }

    @Override
    public void onStart(Activity activity) {
        // Uses thisActivity, so a null is passed if onCreate has not run yet.
        UnionSDK.getInstance().onStart(thisActivity);//融合sdk加载代码
    }

    @Override
    public void onStop(Activity activity) {
        UnionSDK.getInstance().onStop(thisActivity);//融合sdk加载代码
    }

    @Override
    public void onDestroy(Activity activity) {
        UnionSDK.getInstance().onDestroy(thisActivity);//融合sdk加载代码
    }

    @Override
    public void onResume(Activity activity) {
        UnionSDK.getInstance().onResume(thisActivity);//融合sdk加载代码
    }

    @Override
    public void onPause(Activity activity) {
        UnionSDK.getInstance().onPause(thisActivity);//融合sdk加载代码
    }

    @Override
    public void onRestart(Activity activity) {
        UnionSDK.getInstance().onRestart(thisActivity);//融合sdk加载代码
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The SDK receives only the codes and the intent, not an activity.
        UnionSDK.getInstance().onActivityResult(requestCode, resultCode, data);//融合sdk加载代码
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

    }

    @Override
    public void onWindowAttributesChanged(Activity activity, WindowManager.LayoutParams params) {

    }

    @Override
    public void initSdk(Activity activity, Context context) {
        UnionSDK.getInstance().setLogoutCallBack(logoutListener);//登出设置回调

        // Unity receives the plain string "success" or "failure" under InitSdkCallBack, and the
        // SDK's failure message only goes to the log.
        UnionSDK.getInstance().init(thisActivity, new UnionCallBack() {

            @Override
            public void onSuccess(Object s) {
                UnityMainActivity.log("sdk init success……");

                SdkUnityFunction.CBUnity("InitSdkCallBack", "success");//Unity返回
            }

            @Override
            public void onFailure(String s) {
                UnityMainActivity.log("sdk init failure:" + s);

                SdkUnityFunction.CBUnity("InitSdkCallBack", "failure");//Unity返回
            }
        });
    }

    @Override
    public void login(Activity activity, Context context, String customInfo) {
        // On success Unity gets a JSON string under LoginSdkCallBack; on failure it gets an empty
        // string, so an empty payload is how Unity tells the two apart.
        UnionSDK.getInstance().login(thisActivity, new UnionCallBack<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                String code = response.getAuthorizeCode();
                String unionUserAccount = response.getUnionUserAccount();

                UnityMainActivity.log("login0");

                try {
                    // If this lookup throws, the outer catch only logs it, and Unity then gets no
                    // LoginSdkCallBack at all for this login.
                    ApplicationInfo info = MainApplication.getContext().getPackageManager().
                            getApplicationInfo(MainApplication.getContext().getPackageName(), PackageManager.GET_META_DATA);

                    // Stays 0 if the metadata is missing or the key is absent, because a missing
                    // metaData bundle throws here and is caught, and getInt returns 0 for an
                    // absent key.
                    int ZW_APPID = 0;
                    try {
                        ZW_APPID = info.metaData.getInt("ZW_APPID");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject data = new JSONObject();
                    data.put("sdk_app_id", ZW_APPID);
                    data.put("sdk_unionUserAccount", unionUserAccount);
                    data.put("sdk_authorize_code", code);
                    // The scope is always the fixed value "base".
                    data.put("sdk_scope", "base");

                    // 日志中不输出授权码
                    JSONObject logData = new JSONObject(data.toString());
                    // The copy comes from a string round trip, so removing the code here leaves
                    // the data object sent to Unity untouched.
                    logData.remove("sdk_authorize_code");
                    UnityMainActivity.log("login1," + new JSONObject(PublicTool.obj2Map(logData)).toString());

                    // Unity gets the full object, including sdk_authorize_code.
                    SdkUnityFunction.CBUnity("LoginSdkCallBack", data.toString());//Unity返回
                } catch (Exception e) {
                    UnityMainActivity.log("login2:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                UnityMainActivity.log("login failure:" + msg);

                SdkUnityFunction.CBUnity("LoginSdkCallBack", "");//Unity返回
            }
        });
    }

    @Override
    public void onLoginVerifyed(Activity activity, String data) {
        UnityMainActivity.log("onLoginVerifyed 0");

        JSONObject jsonObject = null;
        try {
            // The input needs string fields token, uid and username; a missing one throws
            // JSONException, which is only logged, and onLoginRsp is skipped. Because token is
            // read first, a payload lacking uid still replaces accessToken even though the SDK is
            // never told.
            jsonObject = new JSONObject(data);
            UnionUserInfo info = new UnionUserInfo();

            accessToken = jsonObject.getString("token");

            info.setAccess_token(accessToken);//临时保存Token
            info.setUnion_user_id(jsonObject.getString("uid"));
            info.setUnion_user_account(jsonObject.getString("username"));
            // 判断所登录账号是否有VIP权限
            boolean hasVIP = jsonObject.optBoolean("show_vip_button", false);
            info.setVip(hasVIP);

            UnionSDK.getInstance().onLoginRsp(thisActivity, info);

            // The serialized user info contains the token, so it is masked before logging.
            UnityMainActivity.log("onLoginVerifyed 1:" + maskToken(new JSONObject(PublicTool.obj2Map(info)).toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchAccount(Activity activity, Context context) {
        // hasSwitchAccount returns true, so this guard does not stop the call as written;
        // switching is done by logging out, and the result comes back through logoutListener.
        if (!hasSwitchAccount()) {
            return;
        }

        UnionSDK.getInstance().logout(activity);//调用融合sdk登出
    }

    @Override
    public void showExitDialog(Activity activity, Context context) {
        // No dialog is shown here; the SDK's exit flow decides whether the game ends.
        exitGame();
    }

    @Override
    public void exitGame() {
        // Unity is notified only when the player confirms exit; choosing to continue does nothing.
        UnionSDK.getInstance().exit(thisActivity, new ExitCallBack() {

            @Override
            public void onContinueGame() {
            }

            @Override
            public void onExitGame() {
                SdkUnityFunction.CBUnity("SdkEitSuccessCallBack", "");
            }
        });
    }

    @Override
    public void pay(Activity activity, Context context, String roleId, String roleName, String roleLv, String serverId, String serverName, String amount, String exchange, String productId, String productName, String productDesc, String custom) {

    }

    /**
     * Renames eleven game fields to the SDK's keys and stores each value as a string, e.g. a
     * number 5 becomes "5". get throws JSONException if any source key is missing, so every one is
     * required. accumulate acts like put here because each key is added once to a fresh object.
     */
    private JSONObject parseJson(String dataJsonStr) throws JSONException {
        JSONObject js = new JSONObject(dataJsonStr);
        JSONObject newJson = new JSONObject();
        newJson.accumulate("server_id", js.get("serverId").toString());
        newJson.accumulate("role_id", js.get("playerId").toString());
        newJson.accumulate("role_name", js.get("playerName").toString());
        newJson.accumulate("profession", js.get("roleType").toString());
        newJson.accumulate("combat_effectiveness", js.get("combatCapabilities").toString());
        newJson.accumulate("recharge_coin", js.get("rechargeNum").toString());
        newJson.accumulate("role_level", js.get("playerLevel").toString());
        newJson.accumulate("online_time", js.get("onlineTime").toString());
        newJson.accumulate("is_vip", js.get("isVip").toString());
        newJson.accumulate("vip_level", js.get("vipLevel").toString());
        newJson.accumulate("vip_expiry_time", js.get("vipLeftTime").toString());
        return newJson;
    }

    @Override
    public void payNew(Activity activity, Context context, String dataJsonStr) {
        try {
            // The raw input, including custom and orderId, goes to the log unmasked.
            UnityMainActivity.log("payNew+++++0" + dataJsonStr);

            JSONObject json = new JSONObject(dataJsonStr);//String数据转成JSON数据
            String roleId = json.get("playerId").toString();
            String roleName = json.get("playerName").toString();
            // The value is discarded, but get still throws if the key is absent, so playerLevel,
            // serverName and agent are required even though pay does not use them.
            json.get("playerLevel").toString();
            String serverId = json.get("serverId").toString();//服务器ID
            json.get("serverName").toString();
            String price = json.get("postAmount").toString();//price
            String exchange = json.get("exchange").toString();
            String productId = json.get("productId").toString();//产品ID
            String productName = json.get("productName").toString();
            String productDesc = json.get("productDesc").toString();
            String custom = json.get("custom").toString();//扩充参数：透传字段
            json.get("agent").toString();
            String orderId = json.get("orderId").toString();//商户订单ID
            String payCallbackUrl = json.get("payCallbackUrl").toString();//商户后台通知地址
            // Appends a query string, so payCallbackUrl must not already contain "?". The custom
            // value goes in URL-encoded.
            payCallbackUrl = String.format("%s?extend=%s", payCallbackUrl, URLEncoder.encode(custom, "UTF-8"));

            // A value that is not an integer throws NumberFormatException. The catch below does not
            // handle it, so that exception reaches the caller.
            int intPrice = Integer.parseInt(price);
            // exchange is the number of in-game coins per unit of price.
            int intExchange = Integer.parseInt(exchange);
            // Example: price "6" and exchange "10" give 60 coins.
            int product_amount = intPrice * intExchange;
            // Removes every occurrence of the amount's digits from the name, e.g. "60 Gems"
            // becomes " Gems" and "600 Gems" becomes "0 Gems" with amount 60.
            String product_name = productName.replace(String.valueOf(product_amount), "");
            // Converts whole yuan to fen as the SDK expects, e.g. 6 becomes 600.
            int total_charge = intPrice * 100;

            PayInfo payInfo = new PayInfo();
            payInfo.setOut_trade_no(orderId);//商户订单号
            payInfo.setTotal_charge(total_charge);//本次交易支付的总费用,以人民币分为单位
            // Null if onLoginVerifyed has not yet stored a token.
            payInfo.setAccess_token(accessToken);//本次交易的用户access_token,登录时需要保存,实例化UnionUserInfo时传入
            payInfo.setAsync_callback_url(payCallbackUrl);//异步通知URI
            payInfo.setProduct_id(productId);//商品SKU ID
            payInfo.setProduct_name(product_name);//商品名称
            payInfo.setProduct_amount(product_amount);//商品个数
            payInfo.setProduct_desc(productDesc);//商品描述
            payInfo.setRate(intExchange);//兑换比例(以1单位的充值币等于多个兑换兑换币)
            payInfo.setRole_id(roleId);//角色ID
            payInfo.setRole_name(roleName);//角色名称
            payInfo.setServer_id(serverId);//服务器Id
            payInfo.setExtend(custom);//透传参数
            payInfo.setCurrency_code("CNY");//货币代码(CNY)
            // The result reaches Unity later under SDKPayResultCallBack, and the SDK's error text
            // is only logged.
            UnionSDK.getInstance().pay(thisActivity, payInfo, new UnionCallBack<Void>() {
                @Override
                public void onSuccess(Void t) {
                    UnityMainActivity.log("pay success~~~~~");
                    SdkUnityFunction.CBUnity("SDKPayResultCallBack", SdkUnityFunction.GenerateString("suc", "0"));
                }

                @Override
                public void onFailure(String errMsg) {
                    UnityMainActivity.log("pay failure: " + errMsg);
                    SdkUnityFunction.CBUnity("SDKPayResultCallBack", SdkUnityFunction.GenerateString("err", ""));
                }
            });

            // Logged right after the request is issued, before the payment result is known; the
            // token inside PayInfo is masked.
            UnityMainActivity.log("payNew+++++1" + maskToken(new JSONObject(PublicTool.obj2Map(payInfo)).toString()));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasChannelCenter(Context context) {
        // Reports that a channel center exists, yet openChannelCenter does nothing.
        return true;//有游戏中心？
    }

    @Override
    public void openChannelCenter(Activity activity, Context context) {

    }

    @Override
    public void logoutSuccess() {
        UnityMainActivity.log("logoutSuccess!");

        // Called by logoutListener on SDK logout success; Unity gets an empty payload under
        // LogoutSdkCallBack.
        SdkUnityFunction.CBUnity("LogoutSdkCallBack", "");//Unity返回
    }

    @Override
    public boolean hasExitDialog(Context context) {
        UnityMainActivity.log("call hasExitDialog!");
        // Always true; showExitDialog sends this to the SDK's exit flow.
        return true;
    }

    @Override
    public boolean hasSwitchAccount() {
        return true;
    }

    @Override
    public void createRoleLog(Activity activity, Context context, String roleId, String roleName, String roleType, String roleLv, String roleVipLv, String roleSex, String roleCTime, String partyName, String serverId, String serverName, String diamond, String moneyType, String custom) {

    }

    @Override
    public void roleLvUpgradeLog(Activity activity, Context context, String roleId, String roleName, String roleType, String roleLv, String roleVipLv, String roleSex, String roleCTime, String partyName, String serverId, String serverName, String diamond, String moneyType, String custom) {

    }

    @Override
    public void enterSceneLog(Activity activity, Context context, String roleId, String roleName, String roleType, String roleLv, String roleVipLv, String roleSex, String roleCTime, String partyName, String serverId, String serverName, String diamond, String moneyType, String custom) {

    }

    @Override
    public void createRoleLogNew(Activity activity, Context context, String dataJsonStr) {
        try {
            // Calls the SDK's roleCreate only if every field parseJson needs is present.
            JSONObject json = parseJson(dataJsonStr);

            UnityMainActivity.log("createRoleLogNew+++++" + json.toString());
            // Unlike login and pay, this passes the caller's activity rather than thisActivity;
            // the same holds for the other role events and for logout.
            UnionSDK.getInstance().roleCreate(activity, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void roleLvUpgradeLogNew(Activity activity, Context context, String dataJsonStr) {
        try {
            JSONObject json = parseJson(dataJsonStr);

            UnityMainActivity.log("roleLvUpgradeLogNew+++++" + json.toString());
            // Level-ups go to roleUpdate with the same eleven-field payload that parseJson builds.
            UnionSDK.getInstance().roleUpdate(activity, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enterSceneLogNew(Activity activity, Context context, String dataJsonStr) {

    }

    @Override
    public void buyItemLog(Activity activity, Context context, String custom) {

    }

    @Override
    public boolean hasLogout() {
        return true;//有登出功能？
    }

    @Override
    public String getGameChannelId(Activity activity) {
        // Returns "0" when the GAME_SERVER_ID metadata is missing or the lookup throws, since
        // every exception is caught and gcid keeps its default.
        int gcid = 0;
        try {
            ApplicationInfo info = MainApplication.getContext().getPackageManager().
                    getApplicationInfo(MainApplication.getContext().getPackageName(), PackageManager.GET_META_DATA);
            gcid = info.metaData.getInt("GAME_SERVER_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(gcid);
    }

    @Override
    public String getChannelParameter1() {
        return "";
    }

    @Override
    public String getChannelParameter2() {
        return "";
    }

    @Override
    public void logout(Activity activity, Context context) {
        UnityMainActivity.log("logout ");

        // Only starts the SDK logout; the outcome reaches Unity through logoutListener, not from
        // here.
        UnionSDK.getInstance().logout(activity);
    }

    @Override
    public void getRealNameInfo(Activity activity) {
        // Only writes a log line and reports nothing to Unity.
        UnityMainActivity.log("getRealNameInfo+++++");
    }

    @Override
    public void exitGameLog(Activity activity, Context context, String dataJsonStr) {
    }

    @Override
    public void enterServerLog(Activity activity, Context context, String dataJsonStr) {

    }

    @Override
    public void loginLog(Activity activity, Context context, String dataJsonStr) {
        try {
            JSONObject json = parseJson(dataJsonStr);

            UnityMainActivity.log("loginLog+++++" + json.toString());
            // Role login reports the parseJson payload to the SDK's roleLogin.
            UnionSDK.getInstance().roleLogin(activity, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logoutLog(Activity activity, Context context, String dataJsonStr) {
        try{
            JSONObject json = parseJson(dataJsonStr);

            UnityMainActivity.log("logoutLog+++++" + json.toString());
            // Role logout uses the same payload with roleLogout; a missing field skips the report
            // and is only logged.
            UnionSDK.getInstance().roleLogout(activity, json.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onBackPressed(Activity activity) {

    }

    @Override
    public String getSuportShareType() {
        // Returns null, not an empty string, so a caller must handle null.
        return null;
    }

    @Override
    public void share(Activity activity, String playInfoJson, String shareDataJson) {

    }
    @Override
    public String getOaidFromSDK() {
        // Also returns null, so no OAID comes from this SDK.
        return null;
    }



}
