/*
 * Lets a signed-in user move the account to a new phone number: the view opens with focus and
 * keyboard on the number field, one button requests an SMS code for the entered number and starts
 * a 60-second resend countdown, and the submit button validates both fields and sends the change.
 * The old number and its code come in through setDisBindCode and default to empty strings, so the
 * caller sets them before the user submits. Both requests attach the access token of the current
 * user from UserManager, and success finishes the hosting Activity.
 */
package com.oblalio.ui.floatview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.res.UIManager;
import com.oblalio.core.server.account.AccountManager;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.UiUtil;
import com.oblalio.ui.base.BaseFragment;

public class ExBindPhoneFragment extends BaseFragment {
    private View view;
    private Button btn_code;
    //提交按钮
    private Button zw_bind_btn_submit;
    private EditText etx_phone_number; //手机号码的 输入框
    // 验证码
    private EditText etx_code;
    protected Context mContext;
    // 是否点击了验证码
    private boolean isVerifyCodeBtnClick = false;
    private String phone;
    private String oldPhone = "";
    private String disBindCode = "";
    private AccountManager mAccountManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name through UIManager, so these names must match
        // resources shipped with the app.
        view = inflater.inflate(UIManager.getLayout(mContext, "zw_fragment_exbind_phone"), container, false);
        return view;
    }

    @Override
    protected void initView() {
        btn_code = view.findViewById(UIManager.getID(mContext, "zw_float_btn_account_bind_phone_get_code"));
        zw_bind_btn_submit = view.findViewById(UIManager.getID(mContext, "zw_bind_btn_submit"));
        etx_phone_number = view.findViewById(UIManager.getID(mContext, "zw_float_btn_account_bind_phone_number"));
        etx_code = view.findViewById(UIManager.getID(mContext, "zw_float_btn_account_bind_phone_code"));
        //自动弹出软键盘--start
        etx_phone_number.setFocusable(true);
        etx_phone_number.setFocusableInTouchMode(true);
        etx_phone_number.requestFocus();
        //开启输入法
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput opens the keyboard when it is hidden, after the number field has taken
        // focus above.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        //自动弹出软键盘--end
        initData();
    }

    private void initData() {
        mAccountManager = new AccountManager();
    }

    @Override
    protected void initVariable() {
    }

    @Override
    protected void initListener() {
        //点击按钮 获取验证码 事件
        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed number is kept in the field so requestVerifyCode and the later
                // success callback use the same value.
                phone = etx_phone_number.getText().toString().trim();
                requestVerifyCode();
            }
        });

        zw_bind_btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确定绑定手机提交
                disBindTel();
            }
        });
    }

    //======================================获取验证码===========================================
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the remaining time: with 59500 ms left the button shows
            // 59.
            btn_code.setText(millisUntilFinished / 1000 + "秒后重发");
        }

        @Override
        public void onFinish() {
            // The button becomes clickable again only here or in resetGetSMSCode, so a second
            // request cannot start during the countdown.
            btn_code.setClickable(true);
            btn_code.setText("重新发送");
        }
    };

    //请求验证码
    private void requestVerifyCode() {
        // validateTel reports an invalid number itself; returning early leaves the button, timer
        // and flag untouched.
        if (!UiUtil.validateTel(mContext, phone)) {
            return;
        }
        btn_code.setClickable(false);
        countDownTimer.start();
        isVerifyCodeBtnClick = true;
        UserInfo userInfo = new UserInfo();
        userInfo.setTelNum(phone);
        userInfo.setToken(UserManager.getInstance().getUserInfo().getAccess_token());
        userInfo.setUnionEvent("phone_bind");
        // Success needs no action because the countdown already started; failure shows the server
        // message and resets the button.
        mAccountManager.requestVerifyCodeDisBind(userInfo, new UnionCallBack() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFailure(String msg) {
                UiUtil.showShortToastOnUiThread(mContext, msg);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted with runOnUiThread because resetGetSMSCode changes the button's
                        // views.
                        resetGetSMSCode();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        //页面销毁时停止倒计时
        countDownTimer.cancel();
        // The countdown is cancelled first so onTick cannot write to a button whose view is being
        // destroyed.
        super.onDestroyView();
    }

    private void resetGetSMSCode() {
        // Stopping the timer keeps a pending tick from overwriting the reset text.
        countDownTimer.cancel();
        btn_code.setClickable(true);
        btn_code.setText("重新发送");
    }

    //换绑手机
    public void disBindTel() {
        phone = etx_phone_number.getText().toString().trim();
        String smsCode = etx_code.getText().toString();
        // The prompt appears only when both fields are empty; with a code but no number the checks
        // below still run, and validateTel then rejects the empty number.
        if (phone.isEmpty() && smsCode.isEmpty()) {
            UiUtil.showShortToast(mContext, "请输入手机号～");
            return;
        }
        //是否已获取验证码
        if (!isVerifyCodeBtnClick) {
            // A code must have been requested in this fragment before submitting, whatever is
            // typed in the code field.
            UiUtil.showShortToast(mContext, "请先获取验证码～");
            return;
        }
        if (!UiUtil.validateTel(mContext, phone)) {
            return;
        }
        if (!UiUtil.validateSmsCode(mContext, smsCode)) {
            return;
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setTelNum(phone);
        userInfo.setVerifyCode(smsCode);
        userInfo.setToken(UserManager.getInstance().getUserInfo().getAccess_token());
        // oldPhone and disBindCode are the values passed to setDisBindCode, or empty strings if it
        // was never called.
        mAccountManager.exBindTel(oldPhone, disBindCode, userInfo, new UnionCallBack() {
            @Override
            public void onSuccess(Object data) {
                UiUtil.showShortToastOnUiThread(mContext, "换绑手机成功");
                ((Activity) mContext).finish();
                // finish only asks the Activity to close, so this call still runs and receives the
                // new number.
                AccountActivity.setBindPhoneData(phone);
            }

            @Override
            public void onFailure(String msg) {
                UiUtil.showShortToastOnUiThread(mContext, msg);
            }
        });
    }

    /**
     * Stores the old number and its code for disBindTel; call this before the user submits.
     */
    public void setDisBindCode(String code, String oldPhone) {
        this.disBindCode = code;
        this.oldPhone = oldPhone;
    }
}
