/*
 * Lazily created singleton that holds a persistent label-ID counter and a screen-height lookup.
 */
package com.elnofen.project.utils;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.elnofen.project.base.IBJGlobal;

public class CommonUtils {
    /**
     * 新标签ID：每次调用加1并保存（"appData" 的 "mainModelDataId"），大于0
     */
    public synchronized long getSpMainModelDataId(Context context) {
        // Synchronized on the instance, so two calls cannot read the same stored value; stored 41
        // returns and saves 42, and the first call ever returns 1.
        SharedPreferences sp = context.getSharedPreferences(IBJGlobal.SP_NAME, Context.MODE_PRIVATE);
        long id = sp.getLong(IBJGlobal.KEY_MAIN_MODEL_DATA_ID, 0) + 1;
        // commit writes synchronously, so the new ID is stored before it is returned.
        sp.edit().putLong(IBJGlobal.KEY_MAIN_MODEL_DATA_ID, id).commit();
        return id;
    }

    private static CommonUtils instance;

    /**
     * Created on first use; the lock keeps threads from creating two instances.
     */
    public static synchronized CommonUtils getInstance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    /** The screen height in pixels. */
    public int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
