package com.oblalio.core.common.bean;

import java.util.List;

/**
 * The user centre's functions; gift holds the gift pages.
 */
public class UiFunctionBean {
    private List<UserFunctionBean> gift;

    public List<UserFunctionBean> getGift() {
        return gift;
    }
}
