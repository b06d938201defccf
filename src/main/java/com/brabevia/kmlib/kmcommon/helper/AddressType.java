/*
 * How a printer's address is reached: BLE, SPP, or None by default.
 */
package com.brabevia.kmlib.kmcommon.helper;

public enum AddressType {
    BLE, SPP, None
}
