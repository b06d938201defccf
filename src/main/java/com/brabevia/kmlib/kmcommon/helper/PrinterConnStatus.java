package com.brabevia.kmlib.kmcommon.helper;

/** The ordinal is broadcast (com.brabevia.printaction.connection): keep the order. */
public enum PrinterConnStatus {
    Disconnected, Connecting, Connected, Connected2, Printing, ConnectFail
}
