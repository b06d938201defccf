/*
 * Checks the two location permissions used for printer search: it stores the callback and calls
 * hasPermission at once if both are held, without broadcasting; otherwise it requests them under
 * REQUEST_BLUETOOTH so onRequestResult answers later.
 */
package com.brabevia.kmlib.kmpermission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

public class PermissionBluetooth extends PermissionBase {

    public static void check(Activity activity, PermissionCallBack callback){
        mcallback_bluetooth=callback;
        if (PermissionUtils.hasSelfPermissions(activity, requestBluetooth)){
            mcallback_bluetooth.hasPermission();
        } else {
            ActivityCompat.requestPermissions(activity, requestBluetooth, REQUEST_BLUETOOTH);
        }
    }
}
