package com.oblalio.core.server.login;

/**
 * The platform's login answer: the code the game server exchanges, and the account.
 */
public class LoginResponse {
    private String authorize_code;
    private String union_user_account;

    public String getAuthorizeCode() {
        return authorize_code;
    }

    public String getUnionUserAccount() {
        return union_user_account;
    }
}
