/*
 * Callback base that, on denial, prompts the user to enable location permission in settings.
 */
package com.brabevia.kmlib.kmpermission;

import com.brabevia.kmlib.dialog.DialogPrompt;

public abstract class PermissionBluetoothCallBack implements PermissionCallBack {

    @Override
    public void noPermission() {
        DialogPrompt.Prompt("要正常使用打印机搜索功能，请在设置-应用-权限管理-i标志-权限中开启位置信息权限");
    }
}
