package com.brabevia.kmlib.kmcommon.device;

/**
 * What a printer reports about itself, as handed to IKMPrinterCallback.onPrinterDiscovery.
 */
public class KMPrinterInfo {
}
