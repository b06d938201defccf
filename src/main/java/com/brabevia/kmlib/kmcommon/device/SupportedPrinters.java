package com.brabevia.kmlib.kmcommon.device;

import com.brabevia.kmlib.kmcommon.helper.PrinterType;

/**
 * The printer models this library drives. A model is told by the start of its Bluetooth name
 * (case ignored): "T10..." is a T10.
 */
public class SupportedPrinters {

    /** NOPRINTER for a name of no supported model. */
    public static PrinterType typeOf(String name) {
        if (name != null && name.toUpperCase().startsWith("T10")) {
            return PrinterType.T10;
        }
        return PrinterType.NOPRINTER;
    }

    /** True for a real model, false for NOPRINTER and CANCEL (nothing chosen). */
    public static boolean isPrinter(PrinterType type) {
        return type != null && type != PrinterType.NOPRINTER && type != PrinterType.CANCEL;
    }
}
