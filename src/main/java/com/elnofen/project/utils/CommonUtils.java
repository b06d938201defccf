package com.elnofen.project.utils;

import android.content.Context;

/**
 * App-wide helpers reached through getInstance().
 */
public class CommonUtils {

    private static final CommonUtils instance = new CommonUtils();

    public static CommonUtils getInstance() {
        return instance;
    }

    /**
     * Screen height in pixels.
     */
    public int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
