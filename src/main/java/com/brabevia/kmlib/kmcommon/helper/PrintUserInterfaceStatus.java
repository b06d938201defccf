/*
 * Print states as shown to the user: ready, printing, complete, paused.
 */
package com.brabevia.kmlib.kmcommon.helper;

public enum PrintUserInterfaceStatus {
    READY, PRINTING, COMPLETE, PAUSE
}
