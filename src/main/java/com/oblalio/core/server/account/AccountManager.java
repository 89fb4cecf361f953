/*
 * Builds and signs each account request to the platform and sends it through AccountHttpHelper.
 * Each method starts from fresh public params with a new time, adds its fields, and post signs the
 * finished map, so nothing may be added after post. All but login add access_token, taken from an
 * argument, a UserInfo or the logged-in user in UserManager. The three reports that return nothing
 * use LOG_ONLY.
 */
package com.oblalio.core.server.account;

import com.oblalio.core.common.bean.RealNameBean;
import com.oblalio.core.common.bean.ServiceInfo;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.httpServer.AccountHttpHelper;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.server.login.LoginResponse;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.LogUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * The account requests to the platform. Each carries the public params and the given or current
 * user's token, and is signed.
 */
public class AccountManager {

    /**
     * A null token becomes "" because getSign skips null values; the key then still enters the
     * sign text as "access_token=&".
     */
    private static Map<String, Object> params(String token) {
        Map<String, Object> params = ServiceInfo.getServerPublicParams();
        params.put("access_token", token == null ? "" : token);
        return params;
    }

    /**
     * Empty when nobody is logged in; a logged-in user without a token gives null, which params
     * also turns into "".
     */
    private static String currentToken() {
        UnionUserInfo user = UserManager.getInstance().getUserInfo();
        return user == null ? "" : user.getAccess_token();
    }

    /**
     * putSign adds the sign to this same map. Unlike putSignAndExtraData, it adds no extra data.
     */
    private static <T> void post(String path, Map<String, Object> params, Class<T> type, UnionCallBack<T> callBack) {
        AccountHttpHelper.getInstance().post(path, ServiceInfo.putSign(params), type, callBack);
    }

    /**
     * For fire-and-forget reports: success is ignored, and a failure only logs its message as a
     * warning.
     */
    private static final UnionCallBack<JSONObject> LOG_ONLY = new UnionCallBack<JSONObject>() {
        @Override
        public void onSuccess(JSONObject data) {
        }

        @Override
        public void onFailure(String msg) {
            LogUtil.w(msg);
        }
    };

    /**
     * Login has no token yet, so it sends only the public params with the account and password.
     */
    public void login(String account, String password, UnionCallBack<LoginResponse> callBack) {
        Map<String, Object> params = ServiceInfo.getServerPublicParams();
        params.put("account", account);
        params.put("password", password);
        post("/userapi/login", params, LoginResponse.class, callBack);
    }

    /**
     * @param amount the amount to pay in fen, "" at login
     * @param scene  "login" or "pay"
     */
    public void checkRealName(String userId, String amount, String scene, UnionCallBack<RealNameBean> callBack) {
        // Uses the logged-in user's token, not one passed in; before login it is "".
        Map<String, Object> params = params(currentToken());
        params.put("uid", userId);
        params.put("amount", amount);
        params.put("scene", scene);
        post("/userapi/check_real_name", params, RealNameBean.class, callBack);
    }

    public void realName(String token, String name, String idCard, UnionCallBack<JSONObject> callBack) {
        Map<String, Object> params = params(token);
        params.put("name", name);
        params.put("id_card", idCard);
        post("/userapi/real_name", params, JSONObject.class, callBack);
    }

    /**
     * Answers whether a phone is bound, and keeps the bound phone in userInfo's telNum.
     */
    public void checkBindTel(final UserInfo userInfo, final UnionCallBack<Boolean> callBack) {
        // The answer's phone replaces userInfo's telNum, or "" when absent, and a missing is_bind
        // counts as false.
        post("/userapi/check_bind_tel", params(userInfo.getToken()), JSONObject.class, new UnionCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                userInfo.setTelNum(data.optString("phone"));
                callBack.onSuccess(data.optBoolean("is_bind"));
            }

            @Override
            public void onFailure(String msg) {
                callBack.onFailure(msg);
            }
        });
    }

    public void requestVerifyCodeDisBind(UserInfo userInfo, UnionCallBack callBack) {
        Map<String, Object> params = params(userInfo.getToken());
        params.put("phone", userInfo.getTelNum());
        params.put("event", userInfo.getUnionEvent());
        // Sends userInfo's telNum and unionEvent, so set both before calling.
        post("/userapi/send_code", params, JSONObject.class, callBack);
    }

    public void exBindTel(String oldPhone, String disBindCode, UserInfo userInfo, UnionCallBack callBack) {
        Map<String, Object> params = params(userInfo.getToken());
        params.put("phone", userInfo.getTelNum());
        params.put("code", userInfo.getVerifyCode());
        params.put("old_phone", oldPhone);
        params.put("dis_bind_code", disBindCode);
        // userInfo's telNum and verifyCode go out as phone and code, next to oldPhone and
        // disBindCode.
        post("/userapi/ex_bind_tel", params, JSONObject.class, callBack);
    }

    public void getUserCenterInfo(String userId, String token, UnionCallBack<JSONObject> callBack) {
        Map<String, Object> params = params(token);
        params.put("uid", userId);
        post("/userapi/user_center", params, JSONObject.class, callBack);
    }

    public void roleBehavior(String token, String userId, int roleLevel) {
        Map<String, Object> params = params(token);
        params.put("uid", userId);
        // Sent as text; in the sign it reads the same as the number would, e.g. role_level=30.
        params.put("role_level", String.valueOf(roleLevel));
        post("/userapi/role_behavior", params, JSONObject.class, LOG_ONLY);
    }

    /**
     * @param action create, update, login or logout
     * @param role   the role's JSON
     */
    public void roleReport(String action, String role) {
        Map<String, Object> params = params(currentToken());
        params.put("action", action);
        params.put("role", role);
        // Uses the logged-in user's token, "" before login.
        post("/trackapi/role", params, JSONObject.class, LOG_ONLY);
    }

    public void heartbeat(String token) {
        // Carries only the public params and the given token.
        post("/userapi/heartbeat", params(token), JSONObject.class, LOG_ONLY);
    }
}
