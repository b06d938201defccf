package com.elnofen.project.utils;

import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;

/**
 * Helpers shared by the app's screens.
 */
public class PublicMethod {

    /**
     * True when btName is the Bluetooth name of a printer model the library drives.
     */
    public static boolean isDevice(String btName) {
        return SupportedPrinters.isPrinter(SupportedPrinters.typeOf(btName));
    }
}
