package com.oblalio.core.common.bean;

/**
 * The platform's real-name answer: verified, and whether this amount may be paid.
 */
public class RealNameBean {
    private boolean real_name;
    private boolean can_pay;

    public boolean isRealName() {
        return real_name;
    }

    public boolean isCanPay() {
        return can_pay;
    }
}
