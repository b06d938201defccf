/*
 * Turns queued sentences into fixed-size bitmaps on a background thread. Init starts a worker that
 * polls CTextQueue and splits each sentence into chunks of up to eight characters. Each chunk is
 * rendered into a 240 by 96 bitmap together with its start time and delay. Finished bitmaps go
 * into a FIFO queue that get drains. setFont reads the static font fields on every render, so
 * changes to them apply to bitmaps drawn afterwards.
 */
package com.elnofen.project.superlong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

import java.util.LinkedList;
import java.util.Queue;

public class CBitmapQueue
{
    /**
     * Only touched inside synchronized(lockT) blocks, for both adding and polling.
     */
    static Queue<CBitmap> m_queue = new LinkedList();
    static Object lockT = new Object();
    static boolean bKeepRunning ;
    public static Typeface fontType = null;//文本工具用的字体类型
    public static int fontUnderline = 0;//WEC文本工具下划线
    public static int fontBold = 0;//WEC文本工具加粗
    public static int fontItalic = 0;//WEC文本工具倾斜
    public static int cellScale = 0;  //列缩放  字体X轴方向缩放
    public static int fontColor = Color.BLACK;//字体颜色
    /**
     * Multiplies cellSpace before it is converted from millimetres to pixels.
     */
    public static int scale = 1;
    public static int fontSize = 60;//字体大小
    public static int cellSpace = 2; //列间距


    /**
     * Does not block: returns the oldest bitmap, or null when none is ready.
     */
    public static CBitmap get()
    {
        synchronized (lockT)
        {
            if (m_queue.size() > 0)
            {
               return m_queue.poll();
            }
        }
        return null;
    }

    public static void Init()
    {
        // Each call starts another worker thread, and all workers take from the same text queue.
        bKeepRunning=true;
         new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                while(bKeepRunning)
                {
                    CText text=CTextQueue.get();
                    if(null == text)
                    {
                        // Polls every 100 ms while no text is queued.
                        KMTask.Sleep(100);
                        continue;
                    }

                    String left;
                    int start_time;
                    int sleeptime;
                    int len;
                    left = text.text;
                    len = left.length();
                    // Integer division spreads the sentence's keeptime evenly over its characters,
                    // e.g. keeptime 1000 over 20 characters gives 50 per character.
                    sleeptime= text.keeptime/len;
                    start_time = text.start_time;
                    // 每 8 个字符切成一张位图
                    while(left.length() > 8)
                    {
                        String t= left.substring(0,8);
                        left=left.substring(8);
                        drawBitmap(t,start_time,8*sleeptime);
                        start_time +=  8*sleeptime;
                    }
                    if(left.length()>0)
                    {
                        drawBitmap(left,start_time,left.length()*sleeptime);
                    }
                }
            }
        }).start();
    }

    private static void drawBitmap(String text ,int  start_time,int sleeptime  )
    {
        Bitmap bitmap= null;
        char[] chars;
        Paint paint=null;
        CBitmap bmp=new CBitmap();
        bmp.m_timestart=start_time;
        bmp.m_delay=sleeptime  ;

        // Each chunk gets a new 240 x 96 ARGB bitmap filled with white, so a chunk shorter than
        // eight characters leaves the rest of the width blank.
        bitmap = Bitmap.createBitmap(240,96, Bitmap.Config.ARGB_8888);
        bmp.m_bmp = bitmap;
        Canvas canvas = new Canvas(bitmap);
        paint=new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0,0,240,96,paint);
        TextPaint textPaint = new TextPaint();

        setFont(textPaint);

        textPaint.setTextSize(fontSize);
        // This black replaces the fontColor that setFont applied, so glyphs are drawn in black.
        textPaint.setColor(Color.BLACK);
        // Column spacing is cellSpace times scale in millimetres, converted to pixels by
        // Dimension.mm2px.
        int space = Dimension.mm2px(cellSpace * scale);
        int x =0;
        Float textWidth;

        chars = text.toCharArray(); //
        int i;
        for ( i=0;i <text.length(); i++)
        {
            // Characters are drawn one at a time on baseline 70, and x advances by each
            // character's measured width plus the column spacing in pixels.
            canvas.drawText(String.valueOf(chars[i]), x, 70, textPaint);
            textWidth = textPaint.measureText(String.valueOf(chars[i]));
            x += (space+textWidth);
        }
        synchronized (lockT)
        {
            // Adding under the same lock as get keeps the producer and consumer from touching the
            // LinkedList at once.
            m_queue.add(bmp);
        }
        Clog.v("已生成图片"+m_queue.size());
    }

    protected static void setFont(TextPaint paint)
    {
        if (fontType != null)
            paint.setTypeface(fontType);
        //加下划线、倾斜、加粗
        paint.setUnderlineText(fontUnderline != 0);
        // Bold together with italic uses a real bold-italic typeface derived from the current one.
        // Bold alone uses fake bold, and italic alone a -0.5 horizontal skew.
        if ((fontBold != 0) && (fontItalic != 0)) {
            Typeface font = Typeface.create(paint.getTypeface(), Typeface.BOLD_ITALIC);
            paint.setTypeface(font);
        } else if (fontBold != 0) {
            paint.setFakeBoldText(fontBold != 0);
        } else if (fontItalic != 0) {
            paint.setTextSkewX(fontItalic != 0 ? -0.5f : 0);
        }

        // The int is passed straight to setTextScaleX, so 2 doubles glyph width; 0 keeps the
        // paint's default scale.
        if (cellScale != 0) {
            paint.setTextScaleX(cellScale);
        }
        paint.setColor(fontColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setLinearText(true);
    }

}
