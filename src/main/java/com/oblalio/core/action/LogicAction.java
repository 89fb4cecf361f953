/*
 * Drives the SDK's main flows, keeping their shared state in mContext and the SdkInfo and
 * DeviceInfo singletons. init resets the login flag and asks for permissions. Once permission
 * handling calls back, it records emulator detection, fetches the OAID if needed, and posts an
 * activation request whose result reaches the init callback. login opens the login UI only after
 * init has run. pay passes through an anti-addiction check, and checkRealName2 picks between the
 * real-name UI, a pay dialog and direct payment. After login, the real-name check chains into the
 * phone-binding check, which starts the heartbeat through EventBus.
 */
package com.oblalio.core.action;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;

import com.snail.antifake.jni.EmulatorDetectUtil;
import com.oblalio.core.UnionApplication;
import com.oblalio.core.adapter.UserCenterAdapter;
import com.oblalio.core.common.bean.DeviceInfo;
import com.oblalio.core.common.bean.InitInfoBean;
import com.oblalio.core.common.bean.PayInfo;
import com.oblalio.core.common.bean.RealNameBean;
import com.oblalio.core.common.bean.SdkInfo;
import com.oblalio.core.common.bean.ServiceInfo;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.common.event.HeartbeatEvent;
import com.oblalio.core.httpServer.AccountHttpHelper;
import com.oblalio.core.interfaces.ExitCallBack;
import com.oblalio.core.interfaces.ILogicAction;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.permission.PermissionCallBack;
import com.oblalio.core.server.account.AccountManager;
import com.oblalio.core.server.login.LoginResponse;
import com.oblalio.core.server.pay.PayManager;
import com.oblalio.core.status.SDKUserInfo;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.LogUtil;
import com.oblalio.core.utils.MiitHelper;
import com.oblalio.core.utils.PreferenceUtil;
import com.oblalio.core.utils.TimeUtil;
import com.oblalio.core.utils.UiUtil;
import com.oblalio.core.utils.log.JLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LogicAction implements ILogicAction {
    /**
     * Shared context for every asynchronous callback and inner class. setContext, init and exit
     * each replace it. The inner callbacks cast it to Activity, so it must be an Activity when
     * they run.
     */
    Context mContext;
    /**
     * Kept from the last login call and replaced on each one; getLoginCallBack exposes the
     * callback to code that finishes login later.
     */
    private Context loginContext;
    private UnionCallBack<LoginResponse> loginInnerCallback;

    /**
     * The init callback. startEmulatorService hands it to activate, so it receives the activation
     * result.
     */
    private UnionCallBack unionCallBack;
    /**
     * isSDKInit requires this and mDeviceInfo to be non-null, and only init sets them.
     */
    private SdkInfo mSdkInfo;
    private DeviceInfo mDeviceInfo;

    public UnionCallBack<LoginResponse> getLoginCallBack() {
        return loginInnerCallback;
    }

    @Override
    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * The callback is not called here. It fires only after permission handling calls back and
     * activation completes. Resetting is_login to false makes logout report failure until a login
     * sets it again.
     */
    @Override
    public void init(Context context, UnionCallBack callBack) {
        this.mContext = context;
        unionCallBack = callBack;
        mSdkInfo = SdkInfo.getInstance().init(context.getApplicationContext());
        mDeviceInfo = DeviceInfo.getInstance().init(context.getApplicationContext());

        setDebugMode(mSdkInfo.isDebugEnable());

        PreferenceUtil.putBoolean(context.getApplicationContext(), "is_login", false);

        checkAndRequestPermission(context, new PermissionCallBack() {
            @Override
            public void onCallBack() {
                startEmulatorService(mContext);
            }
        });

    }


    /**
     * The "disable" message is written before logging is turned off, so it appears only if logging
     * was already on.
     */
    private void setDebugMode(boolean enable) {
        JLog.init(enable);
        if (enable) {
            LogUtil.d("UnionSDK had open debug model");
            LogUtil.enableLog();
        } else {
            LogUtil.d("UnionSDK had zw_res2_c debug model");
            LogUtil.disableLog();
        }
    }

    /**
     * The same detection result is stored under three keys. Activation runs whether detection
     * succeeds or throws, so a detection error never blocks init; on an exception the stored flags
     * keep their earlier values.
     */
    private void startEmulatorService(Context context){
        try {
            boolean isEmulator = EmulatorDetectUtil.isEmulator(context);
            PreferenceUtil.putBoolean(context,"is_emulator1",isEmulator);
            PreferenceUtil.putBoolean(context,"is_emulator3",isEmulator);
            PreferenceUtil.putBoolean(context,"is_emulator2",isEmulator);
            activate(context,unionCallBack);
        }catch (Exception e){
            activate(context,unionCallBack);
            LogUtil.e(e.getMessage());
        }

    }

    /**
     * DeviceInfo.oaid is static, so the MSA lookup runs only while it is null. If creating or
     * calling MiitHelper throws, activation goes ahead at once with oaid still null.
     */
    private void activate(Context context,UnionCallBack initInnerCallback){
        if(DeviceInfo.oaid==null){
            try {
                MiitHelper miitHelper=new MiitHelper(new MiitHelper.AppIdsUpdater() {
                    @Override
                    public void OnIdsAvalid(String oaid) {
                        // An empty OAID becomes "UNKNOWN", so a non-null value is stored and later
                        // activate calls skip the lookup.
                        if (oaid.equals("")) {
                            oaid = "UNKNOWN";
                        }
                        JLog.v("MSA OAID : ", oaid);
                        DeviceInfo.oaid=oaid;
                        // Activation starts from inside the ID callback, so it waits for the OAID
                        // to arrive.
                        toActivate(context,initInnerCallback);
                    }
                });
                miitHelper.getDeviceIds(context);
            }catch (Exception e){
                toActivate(context,initInnerCallback);
            }
        }else {
            toActivate(context,initInnerCallback);
        }
    }

    /**
     * Builds the activation parameters, with os fixed to "1" and the version code turned into a
     * string. ServiceInfo.putSignAndExtraData produces the map that is actually sent. On success
     * the init callback gets null data; on failure it gets the server message unchanged.
     */
    private void toActivate(Context context, UnionCallBack initInnerCallback) {
        Map<String,Object> params=new HashMap<>();
        params.put("app_id", SdkInfo.getInstance().getAppId());
        params.put("ad_id",SdkInfo.getInstance().getUnionChannel());
        params.put("action_type","active");
        params.put("time",TimeUtil.unixTimeString());
        params.put("extra", DeviceInfo.getInstance().getExtraData());
        params.put("app_version",""+DeviceInfo.getInstance().getVersionCode());
        params.put("os","1");
        params.put("clientid",mDeviceInfo.getIMEI());
        Map<String,Object> requestParams=ServiceInfo.putSignAndExtraData(params);
        AccountHttpHelper.getInstance().activate(requestParams, new UnionCallBack<InitInfoBean>() {
            @Override
            public void onSuccess(InitInfoBean initInfoBean) {
                // Orientation is read from mContext when the response arrives, not from the
                // context passed in. For example, a device held landscape at that moment stores
                // the horizontal image.
                if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    SdkInfo.getInstance().setGameRight(initInfoBean.getHorizontalImg());
                } else {
                    SdkInfo.getInstance().setGameRight(initInfoBean.getVerticalImg());
                }
                initInnerCallback.onSuccess(null);
            }

            @Override
            public void onFailure(String msg) {
                initInnerCallback.onFailure(msg);
            }
        });
    }

    /**
     * Requests phone-state and external-storage write permission. The init flow goes on only
     * through callBack.
     */
    private void checkAndRequestPermission(Context context, PermissionCallBack callBack) {
        UiUtil.requestSelfPermission(context, 258, callBack, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    /**
     * Collects only the permissions not yet granted among three. It returns without a request when
     * the list is empty and otherwise requests without a callback.
     */
    private void checkAndRequestPermission(Context context) {
        List<String> lstPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            lstPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lstPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lstPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (lstPermissions.size() == 0)
            return;

        UiUtil.requestSelfPermission(context, lstPermissions.toArray(new String[0]));
    }

    /**
     * The callback is stored before the check, so the not-initialised failure is reported through
     * it. Success here only means the login UI was opened.
     */
    @Override
    public void login(Context context, UnionCallBack<LoginResponse> callBack) {
        loginInnerCallback = callBack;
        loginContext = context;
        if (!isSDKInit()) {
            JLog.e("UnionSDK not init yet");
            loginInnerCallback.onFailure("UnionSDK not init yet");
        } else {
            JLog.d("UnionSDK invokeLoginUI");
            new UiAction().invokeLoginUI(loginContext);
        }
    }

    /**
     * The heartbeat stop is posted first, whatever the outcome. The result depends only on the
     * stored is_login flag: false gives the failure "没有登录".
     */
    @Override
    public void logout(Context context, UserCenterAdapter adapter, UnionCallBack callBack) {
        //首先把心跳停止
        EventBus.getDefault().post(new HeartbeatEvent(false));

        if(PreferenceUtil.getBoolean(UnionApplication.getContext(),"is_login")){
            LogUtil.d("UnionSDK logout onSuccess");
            callBack.onSuccess(null);
        }else{
            LogUtil.d("UnionSDK logout onFailure");
            callBack.onFailure("没有登录");
        }
    }

    /**
     * PayManager is initialised with this order before the check, so the anti-addiction request
     * and the later pay UI see the same user and order.
     */
    @Override
    public void pay(Context context, UnionUserInfo unionUserInfo,PayInfo payInfo) {
        LogUtil.d("UnionSDK invokePayUI");
        //判断是否开启防沉迷
        PayManager.getInstance().init(unionUserInfo,payInfo);
        PayManager.getInstance().isAntiAddiction(new AntiAddictionCallBack(this, context, unionUserInfo, payInfo));

    }
    /**
     * Skips both the anti-addiction and real-name checks and opens the payment UI directly.
     */
    public void pay2(Context context, UnionUserInfo unionUserInfo, PayInfo payInfo) {
        PayManager.getInstance().init(unionUserInfo,payInfo);
        new UiAction().invokePayUI(context, unionUserInfo, payInfo, SDKUserInfo.payUrl);
    }

    /**
     * The real-name UI opens only when a bean comes back and says the user is not verified. A
     * verified user, a null bean or a failed request all go on to checkBindTel.
     */
    @Override
    public void checkRealName(UserInfo userInfo, UnionCallBack callback) {
        JLog.v("实名");
        new AccountManager().checkRealName(userInfo.getUid(), "", "login", new UnionCallBack<RealNameBean>() {
            @Override
            public void onSuccess(RealNameBean realNameBean) {
                JLog.v("实名",realNameBean);
                if(realNameBean!=null&&!realNameBean.isRealName()){
                    new UiAction().invokeRealNameUI(mContext,realNameBean,userInfo);
                }else {
                    checkBindTel(userInfo, null);
                }
            }

            @Override
            public void onFailure(String msg) {
                checkBindTel(userInfo, null);
            }
        });
    }
    /**
     * Sends the order total as a string with scene "pay". The outcomes are: not verified gives the
     * real-name UI; verified and isCanPay true gives the pay dialog; verified and isCanPay false
     * gives direct pay2. A null bean or a failed request also gives pay2, so the purchase proceeds
     * when the check cannot be made.
     */
    @Override
    public void checkRealName2(String userId, UnionUserInfo unionUserInfo, PayInfo payInfo, UnionCallBack callback) {
        new AccountManager().checkRealName(userId, String.valueOf(payInfo.getTotal_charge()), "pay", new UnionCallBack<RealNameBean>() {
            @Override
            public void onSuccess(RealNameBean realNameBean) {
                JLog.v(realNameBean);
                if(realNameBean!=null){
                    UiAction uiAction=new UiAction();
                    if (!realNameBean.isRealName()) {
                        // The real-name UI needs a UserInfo, so one is built from the union
                        // account, id and access token.
                        UserInfo userInfo=new UserInfo();
                        userInfo.setUserAccount(unionUserInfo.getUnion_user_account());
                        userInfo.setUid(unionUserInfo.getUnion_user_id());
                        userInfo.setToken(unionUserInfo.getAccess_token());
                        uiAction.invokeRealNameUI2(mContext,realNameBean,userInfo,unionUserInfo, payInfo);

                    }else if(realNameBean.isCanPay()){
                        uiAction.invokePayDialog(mContext,realNameBean,unionUserInfo,payInfo);
                    }else {
                        pay2(mContext,unionUserInfo,payInfo);
                    }
                }else {
                    pay2(mContext,unionUserInfo,payInfo);
                }
            }

            @Override
            public void onFailure(String msg) {
                pay2(mContext,unionUserInfo,payInfo);
            }
        });
    }

    /**
     * The heartbeat starts in every case except one: an unbound phone with is_remind_bind_phone
     * not set opens the bind-phone UI instead. A failed query still starts the heartbeat.
     */
    @Override
    public void checkBindTel(UserInfo userInfo, UnionCallBack unionCallBack) {
        new AccountManager().checkBindTel(userInfo, new UnionCallBack<Boolean>() {
            @Override
            public void onSuccess(Boolean isBindPhone) {
                if(!isBindPhone){
                    //没绑定手机号
                    if (!PreferenceUtil.getBoolean(mContext,"is_remind_bind_phone")) {
                        new UiAction().invokeBindPhoneUI(mContext , userInfo.getToken() , userInfo.getUid());
                    }else {
                        //不再提示绑定手机号，直接开始心跳
                        EventBus.getDefault().post(new HeartbeatEvent(true));
                    }
                }else{
                    //已绑定手机号 启动心跳
                    EventBus.getDefault().post(new HeartbeatEvent(true));
                }
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.d(msg);
                //查询失败时同样启动心跳
                EventBus.getDefault().post(new HeartbeatEvent(true));
            }
        });
    }


    /**
     * mContext is replaced so ExitInnerCallback later dispatches on this context's Activity.
     */
    @Override
    public void exit(Context context) {
        LogUtil.d("UnionSDK invokeExitUI");
        mContext = context;
        new UiAction().invokeExitUI(context);
    }

    @Override
    public void roleBehavior(Context context, String userId, int roleLevel) {
        // The access token comes from UserManager's current user, not from userId.
        new AccountManager().roleBehavior(UserManager.getInstance().getUserInfo().getAccess_token(), userId, roleLevel);
    }

    private boolean isSDKInit() {
        return (mContext != null && mSdkInfo != null && mDeviceInfo != null);
    }

    /**
     * Forwards the init result to the wrapped callback on the UI thread of mContext. On failure it
     * also shows a blocking dialog whose only button ends the process.
     */
    public class InitInnerCallback implements UnionCallBack {

        private UnionCallBack unionCallBack;

        public InitInnerCallback(UnionCallBack callBack) {
            unionCallBack = callBack;
        }

        @Override
        public void onSuccess(Object data) {
            //初始化成功
            LogUtil.d("InitInnerCallback onSuccess");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unionCallBack.onSuccess(null);

                }
            });
        }

        @Override
        public void onFailure(String msg) {
            LogUtil.d("InitInnerCallback onFailure : " + msg);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unionCallBack.onFailure(msg);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("提示");
                    builder.setMessage("初始化失败,退出游戏");
                    // Not cancelable, so back cannot dismiss it; the button is the only way out,
                    // and it calls System.exit(0).
                    builder.setCancelable(false);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            System.exit(0);
                        }
                    });
                    builder.create().show();
                }
            });
        }

    }

    /**
     * Relays a logout result to the wrapped callback on the UI thread.
     */
    public class LogoutInnerCallback implements UnionCallBack {

        private UnionCallBack unionCallBack;

        public LogoutInnerCallback(UnionCallBack callBack) {
            unionCallBack = callBack;
        }

        @Override
        public void onSuccess(Object data) {
            // is_login is cleared before the caller is notified, so a following logout reports
            // failure.
            PreferenceUtil.putBoolean(UnionApplication.getContext(),"is_login",false);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unionCallBack.onSuccess(null);
                }
            });
        }

        @Override
        public void onFailure(String msg) {
            LogUtil.d("LogoutInnerCallback onFailure : " + msg);
            // The user sees the failure as a toast, and the same message is forwarded to the
            // caller.
            UiUtil.showShortToastOnUiThread(mContext, msg);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unionCallBack.onFailure(msg);

                }
            });
        }
    }

    /**
     * Wraps the caller's exit callback. The heartbeat is stopped on exit and restarted on continue
     * only when an adapter was supplied.
     */
    public class ExitInnerCallback implements ExitCallBack {
        private ExitCallBack unionCallBack;
        private UserCenterAdapter userCenterAdapter;

        public ExitInnerCallback(UserCenterAdapter adapter, ExitCallBack callBack) {
            userCenterAdapter = adapter;
            unionCallBack = callBack;
        }

        @Override
        public void onExitGame() {
            LogUtil.d("ExitInnerCallback onExitGame");
            // The exit broadcast is sent on the calling thread before the UI-thread dispatch, even
            // when no adapter is set.
            mContext.sendBroadcast(new Intent().setAction("com.dalan.onExit"));
            if (userCenterAdapter != null){
                // Clearing the adapter's user info and stopping the heartbeat go together, and
                // only when an adapter exists.
                userCenterAdapter.setUserInfo(null);
                EventBus.getDefault().post(new HeartbeatEvent(false));
            }
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unionCallBack.onExitGame();
                }
            });

        }

        @Override
        public void onContinueGame() {
            LogUtil.d("ExitInnerCallback onContinueGame");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (userCenterAdapter != null){
                        // Restarts the heartbeat that onExitGame would have stopped, under the
                        // same adapter condition, before the caller is told to continue.
                        EventBus.getDefault().post(new HeartbeatEvent(true));
                    }
                    unionCallBack.onContinueGame();
                }
            });

        }
    }
}
