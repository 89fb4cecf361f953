package com.oblalio.core.adapter;

import android.app.Activity;

import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.usercenter.widget.FloatView;

/**
 * The user centre: keeps the current user and shows the float view while there is one.
 */
public class UserCenterAdapter {
    private final FloatView mFloatView;

    public UserCenterAdapter(Activity activity) {
        mFloatView = new FloatView(activity, activity);
    }

    /**
     * A user shows the float view; null clears the user and hides it.
     */
    public void setUserInfo(UnionUserInfo userInfo) {
        UserManager.getInstance().setUserInfo(userInfo);
        if (userInfo != null) {
            mFloatView.show();
        } else {
            mFloatView.hide();
        }
    }

    public void hide() {
        mFloatView.hide();
    }

    public void destroy() {
        mFloatView.destroy();
    }
}
