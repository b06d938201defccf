/*
 * Holds the shared state and result handling for runtime permission requests. Each subclass's
 * check stores its callback in one of the static fields. When permissions are missing, it asks the
 * system using this group's request code, and the system's answer must then be passed to
 * onRequestResult, which routes it by that code to the stored callback. Storage and location
 * grants also broadcast an action from KMBroadcastReceiver before their callback runs. Each group
 * has a single static slot, so a second check for the same group before the answer arrives
 * replaces the first callback.
 */
package com.brabevia.kmlib.kmpermission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;

import permissions.dispatcher.PermissionUtils;

public class PermissionBase {

    /**
     * Request codes tie each system reply to its group, and they must stay distinct because
     * onRequestResult switches on them alone.
     */
    static final int REQUEST_CAMERA = 101;
    static final int REQUEST_STORAGE = 102;
    static final int REQUEST_BLUETOOTH = 103;
    static final int REQUEST_SHARE = 104;

    protected static final String[] requestCamera = {Manifest.permission.CAMERA};
    protected static final String[] requestStorage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    protected static final String[] requestBluetooth = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Runtime permissions only: system-only or special ones (debug app, logs, overlay, APN) are
     * never granted by a request.
     */
    protected static final String[] requestShare = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};


    /**
     * Set by the matching check and read only in onRequestResult, so a result arriving before any
     * check for its group finds null here.
     */
    static PermissionCallBack mcallback_camera;
    static PermissionCallBack mcallback_storage;
    static PermissionCallBack mcallback_bluetooth;
    static PermissionCallBack mcallback_share;

    /**
     * A group counts as granted only when verifyPermissions accepts every entry in grantResults;
     * any denial leads to noPermission, and codes other than the four run no callback.
     */
    public static void onRequestResult(Activity activity, int requestCode, int[] grantResults) {
        Clog.v("应答权限="+grantResults.toString());
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) mcallback_camera.hasPermission();
                else {
                    // Both branches call noPermission, so a denial always reports noPermission
                    // whatever hasSelfPermissions returns.
                    if (!PermissionUtils.hasSelfPermissions(activity, requestCamera))
                        mcallback_camera.noPermission();
                    else mcallback_camera.noPermission();
                }
                break;
            case REQUEST_STORAGE:
                // The broadcast goes out before hasPermission, but sendBroadcast is asynchronous,
                // so receivers may still run after the callback.
                if (PermissionUtils.verifyPermissions(grantResults)){
                    sendBroadPermitStorage();
                    mcallback_storage.hasPermission();
                }
                else {
                    if (!PermissionUtils.hasSelfPermissions(activity, requestCamera)) {
                        mcallback_storage.noPermission();
                    } else mcallback_storage.noPermission();
                }
                break;
            case REQUEST_BLUETOOTH:
                if (PermissionUtils.verifyPermissions(grantResults)){
                    sendBroadCastPermitBluetooth();
                    mcallback_bluetooth.hasPermission();
                }
                else {
                    if (!PermissionUtils.hasSelfPermissions(activity, requestCamera))
                        mcallback_bluetooth.noPermission();
                    else mcallback_bluetooth.noPermission();
                }
                break;
            case REQUEST_SHARE:
                if (PermissionUtils.verifyPermissions(grantResults)) mcallback_share.hasPermission();
                else {
                    if (!PermissionUtils.hasSelfPermissions(activity, requestShare))
                        mcallback_share.noPermission();
                    else mcallback_share.noPermission();
                }
                break;
        }
    }

    /**
     * Query only: these neither request anything nor touch the stored callbacks.
     */
    public static boolean hasStoragePerm(Activity activity) {
        return PermissionUtils.hasSelfPermissions(activity, requestStorage);
    }

    public static boolean hasBluetoothPerm(Activity activity) {
        return PermissionUtils.hasSelfPermissions(activity, requestBluetooth);
    }

    public static boolean hasCameraPerm(Activity activity) {
        return PermissionUtils.hasSelfPermissions(activity, requestCamera);
    }

    /**
     * Sent through KMApplication.getMain, so no activity is needed to broadcast.
     */
    public static void sendBroadPermitStorage(){
        Intent intent = new Intent();
        intent.setAction(KMBroadcastReceiver.actionPermitStorage);
        intent.putExtra("obj", "");
        KMApplication.getMain().sendBroadcast(intent);
    }

    public static void sendBroadCastPermitBluetooth(){
        Intent intent = new Intent();
        intent.setAction(KMBroadcastReceiver.actionPermitBluetooth);
        intent.putExtra("obj", "");
        KMApplication.getMain().sendBroadcast(intent);
    }

}
