/*
 * Run by UiUtil.requestSelfPermission right after it asks, whatever the user answers.
 */
package com.oblalio.core.permission;

public interface PermissionCallBack {
    void onCallBack();
}
