/*
 * Holds one rendered text bitmap with its start time and delay.
 */
package com.elnofen.project.superlong;

import android.graphics.Bitmap;

/**
 * 需要打印的数据按预定的规则切割并生成位图
 **/
public class CBitmap {
    public Bitmap m_bmp;
    int  m_timestart;
    int  m_length;
    int  m_delay;
}
