/*
 * Turns the banner text of a label editor into a bitmap for the printer. doPrint captures the
 * RichEditText as it looks on screen into the static MainActivity.richEditTextBitmap and turns it
 * a quarter turn. It then sets the gap type and prints it synchronously through the printer held
 * by the KMGlobal singleton. buildLabelBitmap instead redraws the text onto a white canvas sized
 * in print dots, keeping the field's padding, gravity and typeface. Both read the label size from
 * the model entity.
 */
package com.elnofen.project.handle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.draws.DrawsText;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.elnofen.project.MainActivity;
import com.elnofen.project.R;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.printer.KMGlobal;
import com.elnofen.project.utils.PublicMethod;
import com.elnofen.project.utils.RichEditText;

public class YMJPrint {
    /**
     * A non-null entityView refreshes MainActivity.richEditTextBitmap. With a null entityView, the
     * bitmap already stored there is printed, and nothing prints if it is null. Printing runs only
     * while needConnected() returns true. gapMode must not be null, since equals is called on it.
     */
    public static void doPrint(MainModelEntity mModel, View entityView, String gapMode, int mDensity) {
        String itemSize = mModel.entity.getItemSize();
        // The size is "WxH" in whole millimetres, split on "x": "12x40" gives 12 and 40, "9x40" 9 and 40.
        String[] size = itemSize.split("x");
        String width = size[0];
        int mWidth = Integer.parseInt(width);
        // A size with no "x" gives a one-element array, so size[1] throws
        // ArrayIndexOutOfBoundsException. A non-numeric part makes parseInt throw
        // NumberFormatException.
        String high = size[1];
        int mHigh = Integer.parseInt(high);

        if (entityView != null) {
            RichEditText textView = entityView.findViewById(R.id.et_show_banner_thing);
            MainActivity.richEditTextBitmap = PublicMethod.getViewBp(textView);
        }

        KMGlobal uniglo = KMGlobal.getInstance();
        Bitmap mBitmap = PublicMethod.rotate(MainActivity.richEditTextBitmap, 90.0f);

        if (uniglo.needConnected()) {
            if (mBitmap == null) {
                return;
            }
            if (!KMGlobal.getInstance().needConnected()) {
                return;
            }
            // 设置打印间隙
            if (gapMode.equals("0")) {
                // Only "0" selects gap type 0; "2" and every other string end up with gap type 2.
                uniglo.printerSync.m_printer.setGapType(0);
            } else if (gapMode.equals("2")) {
                uniglo.printerSync.m_printer.setGapType(2);
            } else {
                uniglo.printerSync.m_printer.setGapType(2);
            }

            Bundle bundle = uniglo.getPrintParam(1, 2, mDensity);
            // The target width in print dots is the label width in millimetres times
            // PRINT_DOTS_PER_MM, e.g. a "12x40" label gives 12 × PRINT_DOTS_PER_MM.
            Bitmap scaledBitmap = KMBitmap.toScale(mBitmap, 96, mWidth*UnitConvert.PRINT_DOTS_PER_MM, Bitmap.Config.ARGB_4444);
            uniglo.printerSync.m_printer.printSynchronous(scaledBitmap, bundle);
        }
    }

    /**
     * The size is parsed before the null checks, so a malformed size throws even when entityView
     * is null. A missing view or edit text returns null.
     */
    public static Bitmap buildLabelBitmap(MainModelEntity model, View entityView, int fontsize){
        String itemSize = model.entity.getItemSize();
        String[] wxy = itemSize.split("x");
        int mWidth = Integer.parseInt(wxy[0])*UnitConvert.PRINT_DOTS_PER_MM;
        int mHigh = Integer.parseInt(wxy[1])*UnitConvert.PRINT_DOTS_PER_MM;

        if(entityView == null){
            return null;
        }
        RichEditText mEditShowBannerThing = entityView.findViewById(R.id.et_show_banner_thing);
        if(mEditShowBannerThing == null){
            return null;
        }
        // Screen-pixel padding is converted to print dots, and the text area is the canvas minus
        // these margins on each side.
        int paddingLeft = UnitConvert.px2printpx(mEditShowBannerThing.getPaddingLeft());
        int paddingTop = UnitConvert.px2printpx(mEditShowBannerThing.getPaddingTop());
        int paddingRight = UnitConvert.px2printpx(mEditShowBannerThing.getPaddingRight());
        int paddingBottom = UnitConvert.px2printpx(mEditShowBannerThing.getPaddingBottom());

        int szWidth = mWidth - paddingLeft - paddingRight;
        int szHeight = mHigh - paddingTop - paddingBottom;

        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHigh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0,0,mWidth, mHigh, paint);

        DrawsText text2 = new DrawsText(szWidth, szHeight, 0,mEditShowBannerThing.getText().toString());
        // The result is in whole millimetres, as the log below reports. Integer division drops the
        // fraction, so just under three millimetres' worth of dots gives 2.
        text2.fontSize = UnitConvert.px2printpx(fontsize)/UnitConvert.PRINT_DOTS_PER_MM;
        // 0 = left/top, 1 = center, 2 = right/bottom
        switch (mEditShowBannerThing.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                text2.horzAlignMode = 0;
                break;
            case Gravity.CENTER_HORIZONTAL:
                text2.horzAlignMode = 1;
                break;
            case Gravity.RIGHT:
                text2.horzAlignMode = 2;
                break;
        }
        switch (mEditShowBannerThing.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                text2.vertAlignMode = 0;
                break;
            case Gravity.CENTER_VERTICAL:
                text2.vertAlignMode = 1;
                break;
            case Gravity.BOTTOM:
                text2.vertAlignMode = 2;
                break;
        }

        text2.fontType = mEditShowBannerThing.getTypeface();
        text2.textMode = 1;
        text2.buildBitmap();
        // The text bitmap is drawn at the left and top padding offsets so it sits inside the
        // margins.
        canvas.drawBitmap(text2.originBmp,paddingLeft,paddingTop,paint);
        Clog.v("实际打印字体="+text2.fontSize+"毫米:"+paddingLeft+","+paddingTop+","+szWidth+","+szHeight);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        return bitmap;
    }
}
