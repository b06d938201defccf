/*
 * Holds the intent action strings used as broadcast names: four for printer progress, status,
 * connection and response, and two that PermissionBase sends after a storage or location
 * permission request is granted.
 */
package com.brabevia.kmlib.kmpermission;

/**
 * 广播名定义
 */
public class KMBroadcastReceiver {
    public static final String actionPrinterProgress = "com.brabevia.printaction.progresss";
    public static final String actionPrinterStatus = "com.brabevia.printaction.status";
    public static final String actionPrinterConnection = "com.brabevia.printaction.connection";
    public static final String actionPrinterRespond = "com.brabevia.printaction.respond";

    public static final String actionPermitStorage = "com.brabevia.kmlib.permitstorage";
    public static final String actionPermitBluetooth = "com.brabevia.kmlib.permitbluetooth";

}
