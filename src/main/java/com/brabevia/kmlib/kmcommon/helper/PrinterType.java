/*
 * Printer models; NOPRINTER and CANCEL mean no printer was chosen.
 */
package com.brabevia.kmlib.kmcommon.helper;

public enum PrinterType {
    NOPRINTER, CANCEL, T10
}
