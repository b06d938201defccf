/*
 * Receives a permission check's outcome: hasPermission when granted, noPermission when denied.
 */
package com.brabevia.kmlib.kmpermission;

public interface PermissionCallBack {

    public abstract void hasPermission();

    public abstract void noPermission();
}
