package com.elnofen.project.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnofen.project.base.IBJGlobal;

public class CommonUtils {
    private static final CommonUtils instance = new CommonUtils();

    public static CommonUtils getInstance() {
        return instance;
    }

    /**
     * 新标签ID：每次调用加1并保存（"appData" 的 "mainModelDataId"），大于0
     */
    public synchronized long getSpMainModelDataId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(IBJGlobal.SP_NAME, Context.MODE_PRIVATE);
        long id = sp.getLong(IBJGlobal.KEY_MAIN_MODEL_DATA_ID, 0) + 1;
        sp.edit().putLong(IBJGlobal.KEY_MAIN_MODEL_DATA_ID, id).commit();
        return id;
    }
}
