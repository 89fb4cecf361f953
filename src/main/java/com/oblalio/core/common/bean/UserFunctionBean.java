/*
 * One user-centre entry, a title and the url of its page; UiFunctionBean's gift list holds these.
 */
package com.oblalio.core.common.bean;

public class UserFunctionBean {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
