package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;

import com.brabevia.kmlib.kmcommon.common.KMApplication;

public class KMWindow {
    /** The activity last given to KMApplication.SetcurrentActivity, or null. */
    public static Activity getActiveActivity() {
        return KMApplication.getCurrentActivity();
    }
}
