/*
 * Carries font settings for text drawing and applies them to a TextPaint in setFont, next to
 * parallel tables of size labels, point sizes and millimetre sizes; findIndexBySize maps a point
 * size back to an index in those tables.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class DrawsFont extends DrawsBase {
    public String familyName = "黑体";
    public float fontSize = 50;  //mm单位
    public int fontBold = 0;
    public int fontItalic = 0;
    public int fontUnderline = 0;
    public int horzAlignMode = 0;
    public float cellSpace = 0;
    public float cellScale = 1;
    public int fontStyle = 0;
    public Typeface fontType = null;
    public int fontColor = Color.BLACK;

    /**
     * fontTip, fontSizept and fontSizemm are parallel, 19 entries each, largest size first, so one
     * index names the same size in all three.
     */
    public static String[] fontTip = {"特大号", "大特号", "特号", "初号", "小初号", "大一号", "一号", "小一号", "二号", "小二号", "三号", "四号", "小四号", "五号", "小五号", "六号", "小六号", "七号", "八号",};

    public static float fontSizept[] = {72.0f, 63.0f, 54.0f, 42.0f, 36.0f, 31.5f, 28.0f, 25f, 21.0f, 18.0f, 16.0f, 14.0f, 12.0f, 10.0f, 9.0f, 8.0f, 6.875f, 5.25f, 4.5f};
    public static float fontSizemm[] = {25.305f, 22.142f, 18.979f, 14.761f, 12.653f, 11.071f, 9.841f, 8.787f, 7.381f, 6.326f, 5.623f, 4.920f, 4.218f, 3.515f, 3.163f, 2.812f, 2.416f, 1.845f, 1.582f};
    public static float fontSizeList[] = {8.0f, 9.0f, 10.0f, 11.0f, 12.0f, 14.0f, 16.0f, 18.0f, 20.0f, 22.0f, 24.0f, 26.0f, 28.0f, 36.0f, 48.0f, 72.0f, 42.0f, 36.0f, 26.0f, 24.0f, 22.0f, 18f, 16f, 15f, 14f, 12f, 10.5f, 9f, 7.5f, 6.5f, 5.5f, 5f};

    /**
     * Returns the first, hence largest, table size not above sizept: 20 gives index 9 (18 pt), 80
     * gives 0, and anything under 4.5 falls back to the last index, 18.
     */
    public static int findIndexBySize(float sizept) {
        for (int n = 0; n < fontSizept.length; n++) {
            if (fontSizept[n] <= sizept) {
                return n;
            }
        }
        return (fontSizept.length - 1);
    }

    public DrawsFont(float height, float width, int rotation) {
        super(height, width, rotation);
    }

    protected void setFont(TextPaint m_paint) {
        if (fontType != null) {
            m_paint.setTypeface(fontType);
        }
        m_paint.setUnderlineText(fontUnderline != 0);

        // Bold plus italic switches to a BOLD_ITALIC typeface built from the current one; either
        // alone is simulated, bold with fake bold and italic with a -0.5 skew.
        if ((fontBold != 0) && (fontItalic != 0))
            m_paint.setTypeface(Typeface.create(m_paint.getTypeface(), Typeface.BOLD_ITALIC));
        else {
            if (fontBold != 0) {
                m_paint.setFakeBoldText(fontBold != 0);
            } else {
                if (fontItalic != 0) {
                    m_paint.setTextSkewX(fontItalic == 0 ? 0 : -0.5f);
                }
            }
        }
        // A cellScale of 0 leaves the paint's horizontal text scale unchanged.
        if (cellScale != 0) {
            m_paint.setTextScaleX(cellScale);
        }
        m_paint.setColor(fontColor);

        m_paint.setStrokeCap(Paint.Cap.ROUND);
        m_paint.setStrokeJoin(Paint.Join.ROUND);
        m_paint.setLinearText(true);
    }
}
