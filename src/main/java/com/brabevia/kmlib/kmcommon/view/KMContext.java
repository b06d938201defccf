package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;

import com.brabevia.kmlib.kmcommon.common.KMApplication;

public class KMContext {
    /** The same application context that KMApplication gives. */
    public static Context getApplicationContext() {
        return KMApplication.getApplication().getApplicationContext();
    }
}
