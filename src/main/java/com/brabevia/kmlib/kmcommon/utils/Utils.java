package com.brabevia.kmlib.kmcommon.utils;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;

public class Utils {
    public static int toGray(int r, int g, int b) {
        return KMBitmap.toGray(r, g, b);
    }

    /** Rotates by degrees (0, 90, 180, -90/270) or quarter turns (1, 2, 3), as KMBitmap reads them. */
    public static Bitmap bmpRotate(Bitmap bmp, int degrees) {
        return KMBitmap.toRotate(bmp, KMBitmap.Direction.toDirection(degrees));
    }
}
