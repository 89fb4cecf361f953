/*
 * A mutable holder that AccountManager reads request fields from and, in checkBindTel, writes the
 * bound phone back into.
 */
package com.oblalio.core.common.bean;

/**
 * What an account request carries: the user, a phone and its verify code.
 */
public class UserInfo {
    private String uid;
    private String userAccount;
    /**
     * Sent as access_token by checkBindTel, requestVerifyCodeDisBind and exBindTel.
     */
    private String token;
    /**
     * Sent as phone; checkBindTel overwrites it with the server's phone value, "" when the answer
     * has none.
     */
    private String telNum;
    /**
     * Sent as code by exBindTel.
     */
    private String verifyCode;
    /**
     * Sent as event by requestVerifyCodeDisBind.
     */
    private String unionEvent;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTelNum() {
        return telNum;
    }

    public void setTelNum(String telNum) {
        this.telNum = telNum;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getUnionEvent() {
        return unionEvent;
    }

    public void setUnionEvent(String unionEvent) {
        this.unionEvent = unionEvent;
    }
}
