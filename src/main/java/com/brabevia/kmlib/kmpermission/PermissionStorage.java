/*
 * Checks storage: hasPermission runs at once, with no broadcast, when read and write are both
 * held; otherwise a request goes out under REQUEST_STORAGE, and its grant also broadcasts
 * actionPermitStorage.
 */
package com.brabevia.kmlib.kmpermission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

public class PermissionStorage extends PermissionBase {

    public static void check(Activity activity, PermissionCallBack callback){
        mcallback_storage=callback;
        if (PermissionUtils.hasSelfPermissions(activity, requestStorage)){
            mcallback_storage.hasPermission();
        } else {
            ActivityCompat.requestPermissions(activity, requestStorage, REQUEST_STORAGE);
        }
    }
}
