/*
 * Keeps the user and order of the pay in progress in one shared instance, and asks the platform
 * whether anti-addiction rules hold that pay back. init must come before isAntiAddiction, which
 * reads both fields; removePay clears them.
 */
package com.oblalio.core.server.pay;

import com.oblalio.core.common.bean.PayInfo;
import com.oblalio.core.common.bean.ServiceInfo;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.httpServer.AccountHttpHelper;
import com.oblalio.core.interfaces.UnionCallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the pay under way (user and order) until removePay.
 */
public class PayManager {
    private static final PayManager INSTANCE = new PayManager();
    private UnionUserInfo unionUserInfo;
    private PayInfo payInfo;

    public static PayManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces any pay still held; nothing checks whether one was under way.
     */
    public void init(UnionUserInfo unionUserInfo, PayInfo payInfo) {
        this.unionUserInfo = unionUserInfo;
        this.payInfo = payInfo;
    }

    public UnionUserInfo getUnionUserInfo() {
        return unionUserInfo;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public void removePay() {
        unionUserInfo = null;
        payInfo = null;
    }

    /**
     * Asks the platform whether anti-addiction limits this user's pay; true means the dialog shows.
     */
    public void isAntiAddiction(final UnionCallBack<Boolean> callBack) {
        Map<String, Object> params = ServiceInfo.getServerPublicParams();
        // Requires init first, since both stored fields are dereferenced here; the token is the
        // paying user's, not UserManager's current user's.
        params.put("access_token", unionUserInfo.getAccess_token());
        // The amount is sent as text, in whatever unit getTotal_charge holds.
        params.put("amount", String.valueOf(payInfo.getTotal_charge()));
        AccountHttpHelper.getInstance().post("/payapi/anti_addiction", ServiceInfo.putSign(params), JSONObject.class, new UnionCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // A missing is_show counts as false, so no dialog.
                callBack.onSuccess(data.optBoolean("is_show"));
            }

            @Override
            public void onFailure(String msg) {
                callBack.onFailure(msg);
            }
        });
    }
}
