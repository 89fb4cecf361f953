/*
 * Shared holder of the logged-in user; it is null before setUserInfo, and AccountManager sends an
 * empty token while it is null.
 */
package com.oblalio.core.usercenter;

import com.oblalio.core.common.bean.UnionUserInfo;

/**
 * Holds the logged-in user, or null.
 */
public class UserManager {
    private static final UserManager INSTANCE = new UserManager();
    private UnionUserInfo userInfo;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public UnionUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UnionUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
