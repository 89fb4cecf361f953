/*
 * Shows the logged-in account's name and bound phone and hosts ExBindPhoneFragment for binding or
 * changing it; with no logged-in user it shows a log-in-again toast and finishes at once. The
 * phone shown comes from a static field that setBindPhoneData fills, first as left by earlier
 * calls and then from the checkBindTel reply.
 */
package com.oblalio.ui.floatview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.res.UIManager;
import com.oblalio.core.server.account.AccountManager;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.UiUtil;

/**
 * The user centre: the account, its bound phone, and ExBindPhoneFragment to bind or change it.
 */
public class AccountActivity extends Activity {
    /**
     * Static, so a value set before this activity starts, or by an earlier instance, is shown at
     * once; it is never null, because setBindPhoneData maps null to an empty string.
     */
    private static String sBindPhone = "";
    private TextView mTvPhone;

    public static void setBindPhoneData(String phone) {
        sBindPhone = phone == null ? "" : phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnionUserInfo user = UserManager.getInstance().getUserInfo();
        if (user == null) {
            UiUtil.showShortToast(this, "请重新登录");
            finish();
            return;
        }
        setContentView(UIManager.getLayout(this, "zw_activity_account"));
        ((TextView) findViewById(UIManager.getID(this, "zw_account_name"))).setText(user.getUnion_user_account());
        mTvPhone = findViewById(UIManager.getID(this, "zw_account_phone"));
        showPhone();
        // Added only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(UIManager.getID(this, "zw_account_fragment"), new ExBindPhoneFragment()).commit();
        }
        // checkBindTel gets a new UserInfo carrying only the access token, and on success the
        // number is read back from that same object. The Boolean result is not used, and a null or
        // empty number shows the unbound text.
        final UserInfo userInfo = new UserInfo();
        userInfo.setToken(user.getAccess_token());
        new AccountManager().checkBindTel(userInfo, new UnionCallBack<Boolean>() {
            @Override
            public void onSuccess(Boolean bound) {
                setBindPhoneData(userInfo.getTelNum());
                showPhone();
            }

            @Override
            public void onFailure(String msg) {
                UiUtil.showShortToast(AccountActivity.this, msg);
            }
        });
    }

    private void showPhone() {
        mTvPhone.setText(sBindPhone.isEmpty() ? "未绑定手机" : sBindPhone);
    }
}
