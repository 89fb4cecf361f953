/*
 * Covers the SDK's start-up: EventBus registration tied to the host lifecycle, initSdk and its
 * active report, request signing, the login dialog and the verified login. Tests call the SDK
 * through the ISdkManager held by UnityMainActivity. They check what Unity heard, what the local
 * PlatformServer received and what the dialogs show.
 */
package com.alvitia.qyj3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.oblalio.core.UnionSDK;
import com.oblalio.core.common.bean.DeviceInfo;
import com.oblalio.core.common.bean.ServiceInfo;
import com.oblalio.core.res.UIManager;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.PreferenceUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Lifecycle, initSdk, login and the verified login. */
@RunWith(RobolectricTestRunner.class)
public class InitLoginTest extends SdkTestSupport {

    @Test
    public void lifecycleRegistersTheSdkUntilDestroy() {
        // Setup has already taken the activity through resume, so the SDK is registered before any
        // call; destroy unregisters it.
        assertTrue(EventBus.getDefault().isRegistered(UnionSDK.getInstance()));
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(UnionSDK.getInstance()));
    }

    @Test
    public void initSdkAsksPermissionsReportsActiveAndTellsUnity() {
        initSdk();
        // initSdk requests permissions with request code 258, stores is_emulator3 in zw_sdk_pref,
        // leaves DeviceInfo.oaid as UNKNOWN here, and sends an active report carrying the app id.
        assertEquals(258, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(activity.getSharedPreferences("zw_sdk_pref", 0).contains("is_emulator3"));
        assertEquals("UNKNOWN", DeviceInfo.oaid);
        JsonObject active = server.received("/trackapi/active").get(0);
        assertEquals("active", active.get("action_type").getAsString());
        assertEquals("1001", active.get("app_id").getAsString());
    }

    @Test
    public void initFailureTellsUnityAndShowsExitDialog() {
        // With the server stopped, init fails: Unity gets the failure callback and an exit alert
        // shows.
        server.stop();
        sdk.initSdk(activity, activity);
        awaitUnity("SdkManager.InitSdkCallBack(failure)");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void signCoversSortedParamsButNotSignOrExtra() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("extra", new HashMap<>());
        params.put("sign", "old");
        // Worked sign: the keys are sorted to a and b, sign and extra are dropped, the pairs are
        // joined as a=1&b=2, and &key= plus the app key setup gave the server is appended. The
        // result is the MD5 of those UTF-8 bytes as 32 lowercase hex digits, zero-padded by %032x.
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("a=1&b=2&key=zw_demo_app_key".getBytes("UTF-8"))));
        assertEquals(expected, ServiceInfo.getSign(params));
    }

    @Test
    public void loginBeforeInitFails() {
        // Without initSdk, login reports an empty LoginSdkCallBack as Unity's first message.
        sdk.login(activity, activity, "");
        assertEquals("SdkManager.LoginSdkCallBack()", unity.get(0));
    }

    @Test
    public void loginTellsUnityAndRemembersTheAccount() throws Exception {
        initSdk();
        // Unity hears the app id, the account and an authorize code the server can exchange.
        JSONObject heard = login("player1", "secret1");
        assertEquals(1001, heard.getInt("sdk_app_id"));
        assertEquals("player1", heard.getString("sdk_unionUserAccount"));
        assertTrue(server.exchange(heard.getString("sdk_authorize_code")) != null);
        // Opening login again pre-fills the last account.
        sdk.login(activity, activity, "");
        Dialog again = shownDialog();
        assertEquals("player1", ((EditText) again.findViewById(UIManager.getID(activity, "zw_login_account"))).getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        initSdk();
        login("player2", "right");
        sdk.login(activity, activity, "");
        Dialog dialog = shownDialog();
        // The server's count of two is the first login plus the wrong password, so the empty field
        // sent no request.
        type(dialog, "zw_login_password", "");
        click(dialog, "zw_login_btn");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        type(dialog, "zw_login_password", "wrong");
        click(dialog, "zw_login_btn");
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password keeps the dialog open.
        assertTrue(dialog.isShowing());
        assertEquals(2, server.received("/userapi/login").size());
    }

    @Test
    public void verifiedLoginKeepsUserReportsAndChecksRealName() throws Exception {
        JSONObject verified = loginVerified("player3");
        // The verified login stores the uid as the union user id, sets is_login, reports a login
        // action with the token to othersdk, and starts the real-name check, whose screen then
        // shows.
        assertEquals(verified.getString("uid"), UserManager.getInstance().getUserInfo().getUnion_user_id());
        assertTrue(PreferenceUtil.getBoolean(activity, "is_login"));
        JsonObject report = awaitRequests("/trackapi/othersdk", 1).get(0);
        assertEquals("login", report.getAsJsonObject("extra").get("action").getAsString());
        assertEquals(verified.getString("token"), report.get("access_token").getAsString());
        awaitRequests("/userapi/check_real_name", 1);
        await(() -> shownDialog().findViewById(UIManager.getID(activity, "zw_real_name_id")) != null);
    }

    @Test
    public void verifiedLoginKeepsTheVipFlag() throws Exception {
        // A VIP flag set on the server before login carries into the stored user.
        server.setVip("vip", true);
        loginVerified("vip");
        assertTrue(UserManager.getInstance().getUserInfo().isVip());
    }
}
