/*
 * Receives the Boolean result of the anti-addiction check that LogicAction.pay starts, and
 * continues the purchase. A true result opens a restriction dialog; a false result opens the
 * payment screen for the order and user captured at construction.
 */
package com.oblalio.core.action;

import android.content.Context;

import com.oblalio.core.common.bean.PayInfo;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.status.SDKUserInfo;
import com.oblalio.core.utils.LogUtil;

class AntiAddictionCallBack implements UnionCallBack<Boolean> {
    final LogicAction logicAction;
    final Context context;
    final PayInfo payInfo;
    final UnionUserInfo unionUserInfo;

    AntiAddictionCallBack(LogicAction logicAction, Context context, UnionUserInfo unionUserInfo, PayInfo payInfo) {
        this.logicAction = logicAction;
        this.context = context;
        this.unionUserInfo = unionUserInfo;
        this.payInfo = payInfo;
    }

    @Override
    public void onSuccess(Boolean isDialogShow) {
        // A true result ends the purchase at the dialog. The payment UI reads its URL from the
        // shared SDKUserInfo.payUrl at the moment it opens.
        if (isDialogShow) {
            new UiAction().invokeAntiAddictionDialog(this.context);
            return;
        }
        new UiAction().invokePayUI(this.context, this.unionUserInfo, this.payInfo, SDKUserInfo.payUrl);
    }

    /**
     * On failure neither UI opens, so the purchase stops with only a log line.
     */
    @Override
    public void onFailure(String msg) {
        LogUtil.d(msg);
    }

}
