package com.brabevia.kmlib.kmcommon.device;

/**
 * Printer parameters, as handed to IKMPrinterCallback.onPrinterParamChanged.
 */
public class PrinterParam {
}
