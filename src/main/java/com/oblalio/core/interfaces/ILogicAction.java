/*
 * The logic layer's contract for session life cycle, pay, real-name and phone checks and role
 * reporting. Six of its methods answer through a UnionCallBack, all but login with the raw type.
 */
package com.oblalio.core.interfaces;

import android.content.Context;

import com.oblalio.core.adapter.UserCenterAdapter;
import com.oblalio.core.common.bean.PayInfo;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.server.login.LoginResponse;

public interface ILogicAction {
    void setContext(Context context);

    void init(Context context, UnionCallBack callBack);

    void login(Context context, UnionCallBack<LoginResponse> callBack);

    void logout(Context context, UserCenterAdapter adapter, UnionCallBack callBack);

    void pay(Context context, UnionUserInfo unionUserInfo, PayInfo payInfo);

    void checkRealName(UserInfo userInfo, UnionCallBack callback);

    /**
     * The pay-time check: carries the user id, the paying user and the order, where checkRealName
     * takes only a UserInfo.
     */
    void checkRealName2(String userId, UnionUserInfo unionUserInfo, PayInfo payInfo, UnionCallBack callback);

    void checkBindTel(UserInfo userInfo, UnionCallBack unionCallBack);

    void exit(Context context);

    void roleBehavior(Context context, String userId, int roleLevel);
}
