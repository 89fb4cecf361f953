/*
 * Keeps one process-wide instance whose fields carry state between calls: the current Activity,
 * the LogicAction and user-centre adapter built in onCreate, and the pending logout, pay and exit
 * callbacks. Login goes through LogicAction and comes back through onLoginRsp, which stores the
 * user in UserManager. pay, the heartbeat and onResume read that user back. A pay result arrives
 * later through onPayClosed, which completes the stored callback once. The heartbeat runs on a
 * main-thread Handler and is started or stopped only by a HeartbeatEvent posted on EventBus.
 */
package com.oblalio.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.oblalio.core.action.LogicAction;
import com.oblalio.core.adapter.UserCenterAdapter;
import com.oblalio.core.common.bean.PayInfo;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.common.event.HeartbeatEvent;
import com.oblalio.core.interfaces.ExitCallBack;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.server.account.AccountManager;
import com.oblalio.core.server.login.LoginResponse;
import com.oblalio.core.status.PayOrderInfo;
import com.oblalio.core.status.SDKUserInfo;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.LogUtil;
import com.oblalio.core.utils.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's facade for the game: forwards the Activity's lifecycle, and init, login, pay, logout,
 * exit and role reports to LogicAction. onCreate must run first. It also runs the heartbeat that
 * HeartbeatEvent turns on and off.
 */
public class UnionSDK {
    private static final UnionSDK INSTANCE = new UnionSDK();
    /**
     * 60 * 1000 ms, so while running the heartbeat fires once a minute.
     */
    private static final long HEARTBEAT_PERIOD = 60 * 1000;
    /**
     * Bound to the main looper, so heartbeat runs and their rescheduling happen on the UI thread
     * whatever thread posts the event.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private LogicAction mLogicAction;
    private UserCenterAdapter mUserCenterAdapter;
    private UnionCallBack mLogoutCallBack;
    private UnionCallBack<Void> mPayCallBack;
    private ExitCallBack mExitCallBack;

    /**
     * Sends a heartbeat only while UserManager holds a user, but reschedules itself either way.
     * The loop keeps ticking until removeCallbacks in onHeartbeatEvent or onDestroy stops it.
     */
    private final Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            UnionUserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo != null) {
                new AccountManager().heartbeat(userInfo.getAccess_token());
            }
            mHandler.postDelayed(this, HEARTBEAT_PERIOD);
        }
    };

    public static UnionSDK getInstance() {
        return INSTANCE;
    }

    public LogicAction getLogicAction() {
        return mLogicAction;
    }

    public ExitCallBack getExitCallBack() {
        return mExitCallBack;
    }

    /**
     * Builds the LogicAction and the adapter that every later method uses; calling any other
     * method first dereferences null fields. The isRegistered check keeps a second onCreate from
     * registering this instance twice, which EventBus does not allow.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        mLogicAction = new LogicAction();
        mLogicAction.setContext(activity);
        mUserCenterAdapter = new UserCenterAdapter(activity);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onStart(Activity activity) {
        mActivity = activity;
    }

    public void onRestart(Activity activity) {
        mActivity = activity;
    }

    public void onResume(Activity activity) {
        mActivity = activity;
        // The float view comes back only when a user is held and the stored is_login flag, which
        // onLoginRsp sets, is true.
        UnionUserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo != null && PreferenceUtil.getBoolean(activity, "is_login")) {
            mUserCenterAdapter.setUserInfo(userInfo);
        }
    }

    public void onPause(Activity activity) {
        // Hides the float view while paused; onResume shows it again if the login still stands.
        mUserCenterAdapter.hide();
    }

    public void onStop(Activity activity) {
        mActivity = activity;
    }

    public void onDestroy(Activity activity) {
        // Removes any pending heartbeat so the loop does not outlive the Activity.
        mHandler.removeCallbacks(mHeartbeat);
        mUserCenterAdapter.destroy();
        EventBus.getDefault().unregister(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("onActivityResult " + requestCode + " " + resultCode);
    }

    public void setLogoutCallBack(UnionCallBack callBack) {
        mLogoutCallBack = callBack;
    }

    public void init(Activity activity, UnionCallBack callBack) {
        mLogicAction.init(activity, mLogicAction.new InitInnerCallback(callBack));
    }

    public void login(Activity activity, UnionCallBack<LoginResponse> callBack) {
        mLogicAction.login(activity, callBack);
    }

    /**
     * The game's server verified the login: keep the user, show the float view, report the login,
     * recheck stored orders and check the real name.
     */
    public void onLoginRsp(Activity activity, UnionUserInfo unionUserInfo) {
        mUserCenterAdapter.setUserInfo(unionUserInfo);
        // This flag lets onResume restore the float view later.
        PreferenceUtil.putBoolean(activity, "is_login", true);
        SDKUserInfo.updateToSDK("login", "", 0, unionUserInfo.getUnion_user_id());
        PayOrderInfo.upOldOrder(activity, unionUserInfo.getAccess_token());
        UserInfo userInfo = new UserInfo();
        userInfo.setUid(unionUserInfo.getUnion_user_id());
        userInfo.setUserAccount(unionUserInfo.getUnion_user_account());
        userInfo.setToken(unionUserInfo.getAccess_token());
        mLogicAction.checkRealName(userInfo, null);
    }

    public void logout(Activity activity) {
        // Without a callback registered through setLogoutCallBack, logout only logs an error and
        // returns.
        if (mLogoutCallBack == null) {
            LogUtil.e("setLogoutCallBack first");
            return;
        }
        mLogicAction.logout(activity, mUserCenterAdapter, mLogicAction.new LogoutInnerCallback(mLogoutCallBack));
    }

    public void exit(Activity activity, ExitCallBack callBack) {
        // Kept so that the exit dialog in UiAction, which reads getExitCallBack, can reach it;
        // each exit call replaces it.
        mExitCallBack = mLogicAction.new ExitInnerCallback(mUserCenterAdapter, callBack);
        mLogicAction.exit(activity);
    }

    public void pay(Activity activity, PayInfo payInfo, UnionCallBack<Void> callBack) {
        UnionUserInfo userInfo = UserManager.getInstance().getUserInfo();
        // With no user in UserManager the pay fails at once with a please-log-in message, before
        // any callback is stored.
        if (userInfo == null) {
            callBack.onFailure("请先登录");
            return;
        }
        // Only one pending pay callback is held at a time; a later pay replaces it.
        mPayCallBack = callBack;
        mLogicAction.pay(activity, userInfo, payInfo);
    }

    /**
     * The pay page closed: success when it handed the payment to a wallet app. Stored orders are
     * checked again either way.
     */
    public void onPayClosed(Context context, boolean handedOff) {
        // The null check and the reset make each pay callback complete at most once, even if
        // closing is reported twice.
        if (mPayCallBack != null) {
            if (handedOff) {
                mPayCallBack.onSuccess(null);
            } else {
                mPayCallBack.onFailure("支付未完成");
            }
            mPayCallBack = null;
        }
        UnionUserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Runs even with no user, in which case the token passed is empty.
        PayOrderInfo.upOldOrder(context, userInfo == null ? "" : userInfo.getAccess_token());
    }

    public void roleCreate(Activity activity, String roleJson) {
        new AccountManager().roleReport("create", roleJson);
    }

    public void roleUpdate(Activity activity, String roleJson) {
        // Reports first, then passes the role_level from the same JSON to LogicAction. A JSON
        // without an int role_level logs the error and skips only that second step, after the
        // report call has already been made.
        new AccountManager().roleReport("update", roleJson);
        UnionUserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo != null) {
            try {
                mLogicAction.roleBehavior(activity, userInfo.getUnion_user_id(), new JSONObject(roleJson).getInt("role_level"));
            } catch (JSONException e) {
                LogUtil.e(e.getMessage());
            }
        }
    }

    public void roleLogin(Activity activity, String roleJson) {
        new AccountManager().roleReport("login", roleJson);
    }

    public void roleLogout(Activity activity, String roleJson) {
        new AccountManager().roleReport("logout", roleJson);
    }

    @Subscribe
    public void onHeartbeatEvent(HeartbeatEvent event) {
        // Removing first keeps at most one loop running: a start event restarts it, with the first
        // run right away and then one every minute, rather than adding a second loop. A stop event
        // simply leaves it removed.
        mHandler.removeCallbacks(mHeartbeat);
        if (event.isStart()) {
            mHandler.post(mHeartbeat);
        }
    }
}
