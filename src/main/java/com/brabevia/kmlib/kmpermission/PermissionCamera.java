/*
 * Checks the camera permission: it stores the callback and calls hasPermission at once when the
 * permission is held; otherwise it requests it under REQUEST_CAMERA for onRequestResult to answer.
 */
package com.brabevia.kmlib.kmpermission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

public class PermissionCamera extends PermissionBase {

    public static void check(Activity activity, PermissionCallBack callback){
        mcallback_camera=callback;
        if (PermissionUtils.hasSelfPermissions(activity, requestCamera)){
            mcallback_camera.hasPermission();
        } else {
            ActivityCompat.requestPermissions(activity, requestCamera, REQUEST_CAMERA);
        }
    }
}
