/*
 * Lets horizontal scrolling be switched off for every instance at once through one static flag.
 * Scrolling happens only when the flag is on and the base layout manager allows it, as in
 * horizontal orientation.
 */
package com.elnofen.project.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 可禁止横向滑动的LinearLayoutManager（编辑时键盘打开期间禁止翻页）
 */
public class ScrollLinearLayoutManager extends LinearLayoutManager {
    private static boolean horizScrollEnable = true;

    public ScrollLinearLayoutManager(Context context) {
        super(context);
    }

    public static void setHorizScrollEnable(boolean enable) {
        horizScrollEnable = enable;
    }

    @Override
    public boolean canScrollHorizontally() {
        return horizScrollEnable && super.canScrollHorizontally();
    }
}
