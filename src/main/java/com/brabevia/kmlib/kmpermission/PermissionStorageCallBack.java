/*
 * Callback base that, on denial, prompts the user to enable storage permission for editing, fonts
 * and emoji.
 */
package com.brabevia.kmlib.kmpermission;

import com.brabevia.kmlib.dialog.DialogPrompt;

public abstract class PermissionStorageCallBack implements PermissionCallBack {

    @Override
    public void noPermission() {
        DialogPrompt.Prompt("要正常使用编辑、字体、表情功能，请在设置-应用-权限管理-i标志-权限中开启存储权限");
    }
}
