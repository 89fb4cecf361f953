/*
 * Builds the SDK's dialogs and web screens and moves each flow on once the user acts. The login,
 * real-name and confirm dialogs call back into the LogicAction held by UnionSDK, so
 * UnionSDK.onCreate must have run first. The real-name dialog is shared by two paths: on login it
 * goes on to the phone-binding check, and on pay it goes on to pay2. Every web screen opens
 * WebActivity through one helper, with a flag that marks the pay page. The heartbeat is started
 * over EventBus rather than by calling UnionSDK.
 */
package com.oblalio.core.action;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblalio.core.UnionSDK;
import com.oblalio.core.common.bean.PayInfo;
import com.oblalio.core.common.bean.RealNameBean;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.common.event.HeartbeatEvent;
import com.oblalio.core.db.UserDao;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.res.UIManager;
import com.oblalio.core.server.account.AccountManager;
import com.oblalio.core.server.login.LoginResponse;
import com.oblalio.core.server.pay.PayManager;
import com.oblalio.core.status.PayOrderInfo;
import com.oblalio.core.utils.PreferenceUtil;
import com.oblalio.core.utils.UiUtil;
import com.oblalio.ui.base.WebActivity;
import com.oblalio.ui.floatview.AccountActivity;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Opens the SDK's screens and dialogs. Their results go on with the LogicAction that UnionSDK
 * holds.
 */
public class UiAction {
    /**
     * The base for the service, VIP and welfare pages, each of which appends its own path.
     */
    public static final String H5_HOST = "https://sdkh5.gameplatform.example/";

    /**
     * Looked up on each use rather than cached, so it reaches the LogicAction from the latest
     * UnionSDK.onCreate.
     */
    private static LogicAction logic() {
        return UnionSDK.getInstance().getLogicAction();
    }

    private static Dialog dialog(Context context, String layout) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(UIManager.getLayout(context, layout));
        // Back presses and outside taps don't close it; the login and real-name dialogs close only
        // after a successful server call.
        dialog.setCancelable(false);
        return dialog;
    }

    private static String text(Dialog dialog, String id) {
        // Finds the EditText by resource name and trims its text, so input made only of spaces
        // counts as empty.
        return ((EditText) dialog.findViewById(UIManager.getID(dialog.getContext(), id))).getText().toString().trim();
    }

    private static void startHeartbeat() {
        // UnionSDK subscribes to this event and restarts its heartbeat loop.
        EventBus.getDefault().post(new HeartbeatEvent(true));
    }

    /**
     * Account and password, filled with the last account used here. Both are required.
     */
    public void invokeLoginUI(final Context context) {
        final Dialog dialog = dialog(context, "zw_dialog_login");
        final UserDao userDao = new UserDao(context);
        // When UserDao holds a last user, both fields are prefilled: index 0 is the account and
        // index 1 the password.
        String[] last = userDao.getLastUser();
        if (last != null) {
            ((EditText) dialog.findViewById(UIManager.getID(context, "zw_login_account"))).setText(last[0]);
            ((EditText) dialog.findViewById(UIManager.getID(context, "zw_login_password"))).setText(last[1]);
        }
        dialog.findViewById(UIManager.getID(context, "zw_login_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = text(dialog, "zw_login_account");
                final String password = text(dialog, "zw_login_password");
                if (account.isEmpty() || password.isEmpty()) {
                    UiUtil.showShortToast(context, "请输入账号和密码");
                    return;
                }
                // On success the pair is saved as the last user for the next prefill, the dialog
                // closes and the response goes to LogicAction's login callback. On failure the
                // dialog stays open and shows the message.
                new AccountManager().login(account, password, new UnionCallBack<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        userDao.save(account, password);
                        dialog.dismiss();
                        logic().getLoginCallBack().onSuccess(response);
                    }

                    @Override
                    public void onFailure(String msg) {
                        UiUtil.showShortToast(context, msg);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Real name and ID number, sent to the platform; then goes on with next.
     */
    private void showRealName(final Context context, final String token, final Runnable next) {
        final Dialog dialog = dialog(context, "zw_dialog_real_name");
        dialog.findViewById(UIManager.getID(context, "zw_real_name_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = text(dialog, "zw_real_name_name");
                String idCard = text(dialog, "zw_real_name_id");
                if (name.isEmpty() || idCard.isEmpty()) {
                    UiUtil.showShortToast(context, "请输入姓名和身份证号");
                    return;
                }
                // On failure the dialog stays open so the user can correct the input and retry;
                // next runs only after the platform accepts it.
                new AccountManager().realName(token, name, idCard, new UnionCallBack<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        dialog.dismiss();
                        next.run();
                    }

                    @Override
                    public void onFailure(String msg) {
                        UiUtil.showShortToast(context, msg);
                    }
                });
            }
        });
        dialog.show();
    }

    public void invokeRealNameUI(Context context, RealNameBean realNameBean, final UserInfo userInfo) {
        // Once the check passes, the login path goes on to checkBindTel for this user.
        showRealName(context, userInfo.getToken(), new Runnable() {
            @Override
            public void run() {
                logic().checkBindTel(userInfo, null);
            }
        });
    }

    public void invokeRealNameUI2(final Context context, RealNameBean realNameBean, UserInfo userInfo, final UnionUserInfo unionUserInfo, final PayInfo payInfo) {
        // Once the check passes, the pay path goes straight on to pay2 with the same user and
        // order.
        showRealName(context, userInfo.getToken(), new Runnable() {
            @Override
            public void run() {
                logic().pay2(context, unionUserInfo, payInfo);
            }
        });
    }

    public void invokePayDialog(final Context context, RealNameBean realNameBean, final UnionUserInfo unionUserInfo, final PayInfo payInfo) {
        // total_charge is divided by 100.0 for display, so 648 shows as ￥6.48. Confirm goes to
        // pay2, and cancel only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle("确认支付")
                .setMessage(payInfo.getProduct_name() + "  ￥" + payInfo.getTotal_charge() / 100.0)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logic().pay2(context, unionUserInfo, payInfo);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Offers to bind a phone; whatever is chosen, the heartbeat starts.
     */
    public void invokeBindPhoneUI(final Context context, String token, String uid) {
        // Not cancelable, so the dialog ends only through one of its three buttons. Only the
        // don't-remind button stores is_remind_bind_phone as true.
        new AlertDialog.Builder(context)
                .setTitle("绑定手机")
                .setMessage("为了您的账号安全，请绑定手机号")
                .setCancelable(false)
                .setPositiveButton("立即绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invokeUserCenterUI(context);
                        startHeartbeat();
                    }
                })
                .setNegativeButton("不再提示", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtil.putBoolean(context, "is_remind_bind_phone", true);
                        startHeartbeat();
                    }
                })
                .setNeutralButton("稍后", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startHeartbeat();
                    }
                })
                .show();
    }

    public void invokeExitUI(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("确定要退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the wrapper that UnionSDK.exit stored, so this dialog relies on
                        // exit having been called first; before any exit call the wrapper is null.
                        UnionSDK.getInstance().getExitCallBack().onExitGame();
                    }
                })
                .setNegativeButton("继续游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnionSDK.getInstance().getExitCallBack().onContinueGame();
                    }
                })
                .show();
    }

    /**
     * Its confirm checks the real name for the pay that PayManager holds.
     */
    public void invokeAntiAddictionDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("防沉迷提示")
                .setMessage("根据国家规定，未成年人充值受到限制，请确认实名信息后继续。")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user and the order come from what PayManager holds for the pay in
                        // progress, not from parameters, so both must already be set there.
                        PayManager payManager = PayManager.getInstance();
                        UnionUserInfo userInfo = payManager.getUnionUserInfo();
                        logic().checkRealName2(userInfo.getUnion_user_id(), userInfo, payManager.getPayInfo(), null);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Opens the pay page with the order's fields and the user's token, and stores the order for
     * the order checks.
     */
    public void invokePayUI(Context context, UnionUserInfo unionUserInfo, PayInfo payInfo, String payUrl) {
        // The order number is stored before the page opens.
        PayOrderInfo.setOrder(context, payInfo.getOut_trade_no());
        // Gson writes each non-null PayInfo field under its field name. access_token is then set
        // from the user, replacing any value the order already held.
        JsonObject fields = new Gson().toJsonTree(payInfo).getAsJsonObject();
        fields.addProperty("access_token", unionUserInfo.getAccess_token());
        Uri.Builder url = Uri.parse(payUrl).buildUpon();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            // getAsString turns numbers into text, so total_charge 648 becomes total_charge=648;
            // appendQueryParameter encodes each value.
            url.appendQueryParameter(field.getKey(), field.getValue().getAsString());
        }
        openWeb(context, "支付", url.build().toString(), true);
    }

    public void invokeUserCenterUI(Context context) {
        context.startActivity(new Intent(context, AccountActivity.class));
    }

    public void invokeServiceUI(Context context) {
        openWeb(context, "客服", H5_HOST + "service/", false);
    }

    public void invokeVipUI(Context context) {
        openWeb(context, "VIP", H5_HOST + "vip/", false);
    }

    public void invokeWelfareUI(Context context) {
        openWeb(context, "福利", H5_HOST + "welfare/", false);
    }

    /**
     * Unlike the fixed pages, the title and url come from the caller unchanged.
     */
    public void invokeGift(Context context, String title, String url) {
        openWeb(context, title, url, false);
    }

    /**
     * pay is true only when called from invokePayUI; every other screen passes false.
     */
    private void openWeb(Context context, String title, String url, boolean pay) {
        context.startActivity(new Intent(context, WebActivity.class)
                .putExtra(WebActivity.EXTRA_TITLE, title)
                .putExtra(WebActivity.EXTRA_URL, url)
                .putExtra(WebActivity.EXTRA_PAY, pay));
    }
}
