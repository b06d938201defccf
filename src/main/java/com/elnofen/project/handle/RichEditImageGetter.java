/*
 * Supplies drawables for img sources and returns a placeholder UrlDrawable immediately. The
 * placeholder is filled from a local file on the calling thread or, for sources starting with
 * "http", from a background thread. That thread fetches the bitmap, then on the main thread sets
 * it and makes the editor lay out and redraw. Until a bitmap is set, the placeholder has zero
 * bounds and draws nothing.
 */
package com.elnofen.project.handle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.elnofen.project.utils.PublicMethod;
import com.elnofen.project.utils.RichEditText;

import java.io.File;

/**
 * 标签内容中的图片：本地文件直接读取，网址在后台下载，下载完成后刷新编辑框
 */
public class RichEditImageGetter implements Html.ImageGetter {
    /**
     * Its resources back the BitmapDrawable created once a bitmap arrives.
     */
    private final Context context;
    /**
     * The editor that is re-laid out after a download finishes.
     */
    private final RichEditText textView;

    public RichEditImageGetter(Context context, RichEditText textView) {
        this.context = context;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        // An empty source still gets a non-null placeholder, so CustomHtml.fromHtml still inserts
        // an image character for it.
        if (TextUtils.isEmpty(source)) {
            return urlDrawable;
        }
        if (new File(source).exists()) {
            // A failed decode gives null, which setBitmap ignores, leaving the placeholder empty.
            urlDrawable.setBitmap(BitmapFactory.decodeFile(source));
        } else if (source.startsWith("http")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = PublicMethod.getBitMBitmap(source);
                    // The bitmap is applied on the main thread because it changes the bounds of a
                    // drawable the view is drawing.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            urlDrawable.setBitmap(bitmap);
                            // requestLayout is needed because the image span's size grows from
                            // zero to the bitmap's size.
                            textView.requestLayout();
                            textView.invalidate();
                        }
                    });
                }
            }).start();
        }
        return urlDrawable;
    }

    /**
     * 图片载入前为空（getDrawable()返回null），载入后按图片大小绘制
     */
    public class UrlDrawable extends Drawable {
        private Drawable drawable;

        /**
         * A null bitmap leaves the drawable empty; otherwise both the inner and the outer drawable
         * take the bitmap's pixel size at the origin.
         */
        void setBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        /**
         * Alpha and the color filter are ignored.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
