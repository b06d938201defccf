package com.brabevia.kmlib.kmprintAsync;

/**
 * The asynchronous printer interface. Only its nested types are used: as parameter types of
 * IKMPrinterCallback.
 */
public interface IKMPrinterAsync {

    /** Stage of a long operation (bonding, discovery, setting a parameter). */
    enum GeneralProgress {
    }

    /** State of the Bluetooth adapter. */
    enum AdapterInfo {
    }
}
