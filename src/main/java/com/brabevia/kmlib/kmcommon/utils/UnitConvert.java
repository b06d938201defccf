/*
 * Converts millimetres, dp and sp to on-screen pixels, and on-screen pixels to printer dots. The
 * display density starts from the system metrics and is replaced by an activity's metrics after
 * init.
 */
package com.brabevia.kmlib.kmcommon.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen units. mm2px is on-screen pixels (dp per mm = 160 / 25.4); the printer has 8 dots per mm.
 */
public class UnitConvert {
    public static final int PRINT_DOTS_PER_MM = 8;
    public static float mdensity = Resources.getSystem().getDisplayMetrics().density;
    private static float mscaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;

    public static void init(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        mdensity = dm.density;
        mscaledDensity = dm.scaledDensity;
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
        return (int) (dp * mdensity + 0.5f);
    }

    public static int mm2px(float mm) {
        return (int) (mm * pxPerMm() + 0.5f);
    }

    /** On-screen pixels to printer dots. */
    public static int px2printpx(int px) {
        // Goes through millimetres. At density 2, pxPerMm is 2 × 160 / 25.4 ≈ 12.6, so 126 px
        // gives 10 mm, which gives 80 dots.
        return (int) (px / pxPerMm() * PRINT_DOTS_PER_MM + 0.5f);
    }

    public static float sp2px(float sp) {
        return sp * mscaledDensity;
    }

    private static float pxPerMm() {
        return mdensity * DisplayMetrics.DENSITY_DEFAULT / 25.4f;
    }
}
