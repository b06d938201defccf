/*
 * One-dimensional barcode element that keeps the text and layout fields it inherits through
 * KmElementFont and adds the symbology code, text position, text height and text offset. The base
 * class saves and loads these through their annotations. drawPreView renders one barcode onto a
 * canvas: it picks the data, converts the millimetre layout with Dimension.mm2px, lets
 * DrawsBarcode1d build the rotated bitmap, then draws and recycles it.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode1d;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

/*
 * 一维条码控制类（继承字体控制类）
 */

public class KmElementCode1D extends KmElementFont
{
    public int useWidth;
    @LabelAnnotation(name = "barcodeType",type = "Integer",def = "0")
    public int barcodeType = 0;          // 条码类型
    /**
     * def -1 matches the initializer, and the value is passed unchanged to DrawsBarcode1d.
     */
    @LabelAnnotation(name = "textPlace",type = "Integer",def = "-1")
    public int textPlace = -1;           // 文本位置
    @LabelAnnotation(name = "textHeight",type = "Float",def = "0")
    public float textHeight = 0;         // 字体高度
    /**
     * def "5" matches the initializer, so an unchanged offset is not written.
     */
    @LabelAnnotation(name = "textOffset",type = "Float",def = "5")
    public float textOffset = 5;     // 文本偏移基准

    public int space;                // 一维码左右空白边

    public KmElementCode1D() {

        super();
        // Quiet margin of 0.5 mm in pixels, computed once when the element is built.
        space = Dimension.mm2px(0.5f);
    }

    // 描画方法
    @Override
    public  void drawPreView(Canvas canvas,String data, LabelEntity labelEntity){

        // 未传入数据时使用原始内容，原始内容也为空则不绘制
        if((data == null ||  "".equals(data))){
            // Empty data falls back to the stored content, converted by KMString with the
            // ISO-8859-1 charset; if content is also empty, nothing is drawn.
            if( content == null || content.equals("") ){
                return;
            }else{
                data = KMString.byteStringToString(content,"ISO-8859-1");
            }
        }

        // 按实际尺寸绘制
        int real_left = Dimension.mm2px(ElementLeft);
        int real_top = Dimension.mm2px(ElementTop);

        // 准备数据
        int real_width = Dimension.mm2px(ElementWidth);
        int real_height = Dimension.mm2px(ElementHeight);
        DrawsBarcode1d barcodeutil = new DrawsBarcode1d(real_width, real_height, Rotation,data,barcodeType,textPlace);

        // Text height and offset must be set before buildBitmap, which produces rotatedBmp from
        // them.
        barcodeutil.m_textHeight = textHeight;
        barcodeutil.m_textOffset = textOffset;
        barcodeutil.buildBitmap();

        Paint pr = new Paint();
        pr.setAntiAlias(true);
        Bitmap rotatedBmp = barcodeutil.rotatedBmp;
        int width = rotatedBmp.getWidth();
        int height = rotatedBmp.getHeight();

        // The whole bitmap is stretched into the element's rectangle, whatever its own pixel size.
        canvas.drawBitmap(rotatedBmp, new Rect(0, 0, width, height),
                new Rect(real_left , real_top, real_left+real_width, real_top+real_height),pr);

        // The bitmap is created fresh for each call, so it is recycled right after drawing. This
        // local shadows the inherited rotatedBmp field, which stays unchanged.
        if( !rotatedBmp.isRecycled()){
            rotatedBmp.recycle();
        }
    }
}
