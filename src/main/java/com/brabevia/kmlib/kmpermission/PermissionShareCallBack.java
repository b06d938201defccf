/*
 * Callback base that, on denial, prompts the user to enable storage, location and account
 * permissions in settings.
 */
package com.brabevia.kmlib.kmpermission;

import com.brabevia.kmlib.dialog.DialogPrompt;

public abstract class PermissionShareCallBack implements PermissionCallBack {

    @Override
    public void noPermission() {
        DialogPrompt.Prompt("要能分享或登录，请在设置-应用-权限管理-E维护-权限中开启存储、位置及手机账号权限");
    }
}
