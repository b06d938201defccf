/*
 * Converts millimetres to printer dots at 8 per mm; mm2px rounds, so 30.06 mm gives 240.48 and
 * then 240.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

/** Millimetres to printer dots (8 per mm). */
public class Dimension {
    public static int mm2px(float mm) {
        return Math.round(mm2pxF(mm));
    }

    public static float mm2pxF(float mm) {
        return mm * UnitConvert.PRINT_DOTS_PER_MM;
    }
}
