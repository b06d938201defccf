/*
 * Callback base that, on denial, prompts the user to enable camera permission for scanning.
 */
package com.brabevia.kmlib.kmpermission;

import com.brabevia.kmlib.dialog.DialogPrompt;

public abstract class PermissionCameraCallBack implements PermissionCallBack {

    @Override
    public void noPermission() {
        DialogPrompt.Prompt("要使用扫码功能，请在设置-应用-权限管理-i标志-权限中开启相机权限");
    }
}
