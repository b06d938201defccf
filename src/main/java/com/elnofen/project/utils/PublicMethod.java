package com.elnofen.project.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;

/**
 * Static helpers used across the app.
 */
public class PublicMethod {

    public static class NetUtil {
        public static final int NETWORK_NONE = 1;
        public static final int NETWORK_WIFI = 2;
        public static final int NETWORK_MOBILE = 3;

        /** The network state: 1 none, 2 Wi-Fi, 3 any other connection. */
        public static int getNetWorkStart(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            }
            return NETWORK_MOBILE;
        }
    }

    /**
     * True when btName is the Bluetooth name of a printer model the library drives.
     */
    public static boolean isDevice(String btName) {
        return SupportedPrinters.isPrinter(SupportedPrinters.typeOf(btName));
    }
}
