/*
 * Checks the share group of storage, fine location, phone and accounts: hasPermission runs at once
 * only when all are held; otherwise a single request goes out under REQUEST_SHARE and is answered
 * through onRequestResult.
 */
package com.brabevia.kmlib.kmpermission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

public class PermissionShare extends PermissionBase {

    public static void check(Activity activity, PermissionCallBack callback){
        mcallback_share=callback;
        if (PermissionUtils.hasSelfPermissions(activity, requestShare)){
            mcallback_share.hasPermission();
        } else {
            ActivityCompat.requestPermissions(activity, requestShare, REQUEST_SHARE);
        }
    }
}
