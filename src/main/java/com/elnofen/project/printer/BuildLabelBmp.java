/*
 * Renders label bitmaps from the rich-text editor inside a label view, for screen previews, single
 * prints, quick prints and batch prints. Most public entry points start a worker thread that calls
 * doBuildLabelPreview. That method sizes the canvas from the entity's "WxH" millimetre size and a
 * density, lays out the editor's text through showEditStatus and createStaticLayout into a
 * CustomImage, draws a background and a frame, then paints the text layer inside the scaled
 * padding. Results go back by setting a MainActivity field and messaging its handler. Batch
 * printing runs on the caller's thread, rewrites the editor text for each entry and appends each
 * result to batchBitmaps.
 */
package com.elnofen.project.printer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.view.View;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.elnofen.project.MainActivity;
import com.elnofen.project.R;
import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.handle.CustomHtml;
import com.elnofen.project.utils.PublicMethod;
import com.elnofen.project.utils.RichEditText;

import java.util.ArrayList;
import java.util.List;

public class BuildLabelBmp {

    /**
     * Set by buildBatchPrintLabel from its argument; no code in this class reads it back.
     */
    public static int postion;
    /**
     * Bitmaps are appended in dataCont order, so item i of a batch lines up with index i only if
     * the list held nothing before that call.
     */
    public static List<Bitmap> batchBitmaps = new ArrayList<>();

    /**
     * 重绘预览标签的图
     */
    public static void showPrintView(final MainActivity act, final MainModelEntity entity, final View viewLabel, final int currPos) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //1、生成打印图片
                Bitmap bmp = BuildLabelBmp.doBuildLabelPreview(act, entity, viewLabel, UnitConvert.PRINT_DOTS_PER_MM, false);
                if (bmp != null) {
                    // The item size is whole millimetres as "WxH", e.g. "40x30" gives 40 and 30;
                    // text without an "x" or with non-integer parts throws here.
                    String[] sizeArr = entity.entity.getItemSize().split("x");
                    //2、换算好打印分辨率（已经过打印定距离的换算）
                    int width = UnitConvert.mm2px(Integer.parseInt(sizeArr[0]));
                    int height = UnitConvert.mm2px(Integer.parseInt(sizeArr[1]));
                    //3、缩放为打印图片大小
                    bmp = KMBitmap.toScale(bmp, width, height, bmp.getConfig());
                    //4、旋转为打印图片方向
                    if (entity.entity.isVertical()) {
                        // Rotation comes after scaling, so a vertical label's final width and
                        // height are the item's height and width swapped.
                        bmp = PublicMethod.rotate(bmp, 90f);
                    }
                    // The bitmap also travels in obj, so the handler shows this bitmap even when
                    // another preview thread has set the activity's field since. arg1 carries which
                    // label it belongs to.
                    act.shwoVBmp = bmp;
                    Message message = new Message();
                    message.obj = bmp;
                    message.what = IBJGlobal.MSG_SHOW_PRINTVIEW;
                    message.arg1 = currPos;
                    act.handler.sendMessage(message);
                }

            }
        }).start();
    }

    public static void showVerticalLabel(final MainActivity act, final MainModelEntity entity, final View viewLabel, final int currPos) {
        Clog.v("重绘竖版图...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Screen pixels per millimetre: UnitConvert.mdensity times 160 dpi, divided by
                // 25.4 mm per inch; with mdensity 2.0 that is about 12.6, so a 40 mm wide label
                // renders 503 px wide.
                double bDpi = (float) (UnitConvert.mdensity * DisplayMetrics.DENSITY_DEFAULT / 25.4);
                //1、生成打印图片
                Bitmap bmp = BuildLabelBmp.doBuildLabelPreview(act, entity, viewLabel, bDpi, true);
                if (bmp != null) {
                    //2、旋转为打印图片方向
                    bmp = PublicMethod.rotate(bmp, 90f);
                    act.shwoVBmp = bmp;
                    Message message = new Message();
                    message.obj = bmp;
                    message.what = IBJGlobal.MSG_SHOW_VERTICAL;
                    message.arg1 = currPos;
                    act.handler.sendMessage(message);
                }

            }
        }).start();
    }

    /**
     * Same pipeline as showVerticalLabel, without the rotation.
     */
    public static void showHorizLabel(final MainActivity act, final MainModelEntity entity, final View viewLabel, final int currPos) {
        Clog.v("重绘横板图...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                double bDpi = (float) (UnitConvert.mdensity * DisplayMetrics.DENSITY_DEFAULT / 25.4);
                //1、生成打印图片
                Bitmap bmp = BuildLabelBmp.doBuildLabelPreview(act, entity, viewLabel, bDpi, true);
                if (bmp != null) {
                    act.shwoVBmp = bmp;
                    Message message = new Message();
                    message.obj = bmp;
                    message.what = IBJGlobal.MSG_SHOW_HORIZ;
                    message.arg1 = currPos;
                    act.handler.sendMessage(message);
                }

            }
        }).start();
    }

    /**
     * 核心生成打印图方法
     *
     * @param act         Activity
     * @param entity      标签定义信息
     * @param view        标签布局文件
     * @param bDpi        打印固定点密度
     * @param isBackImage 是否含背景图
     * @return 打印图片对象
     */
    private static Bitmap doBuildLabelPreview(Activity act, MainModelEntity entity, View view, double bDpi, boolean isBackImage) {
        // Callers that check for null post no message when nothing could be rendered.
        if (view == null) {
            return null;
        }

        // Text, padding, font metrics, gravity and scroll offset are all read from this editor, so
        // the view must contain it.
        RichEditText edit = view.findViewById(R.id.et_show_banner_thing);

        // A zero width means the editor has not been laid out yet, and its measurements would be
        // meaningless.
        if (edit.getWidth() == 0) {
            Clog.v("该组件尚未显示！" + edit.getVisibility());
            return null;
        }
        String itemSize = entity.entity.getItemSize();
        String[] itemSizeS = itemSize.split("x");
        int w = Integer.parseInt(itemSizeS[0]);
        int h = Integer.parseInt(itemSizeS[1]);

        //待打印图宽和高
        int bitw = UnitConvert.mm2px(w);
        int bith = UnitConvert.mm2px(h);

        //带布局参数图宽和高，以打印方向为准
        int bitwd = (int) (w * bDpi);
        int bithd = (int) (h * bDpi);

        //布局放大比率
        float kdx = (float) bitwd / bitw;
        float kdy = (float) bithd / bith;

        CustomImage img = new CustomImage(act);
        showEditStatus(edit, img, bitw, bith);
        if (img.curFormat.layout == null) {
            Clog.v("LAYOUT 为空!");
            return null;
        }

        // The editor's scroll offset is in reference pixels, so it is scaled to the output canvas
        // like the other measurements.
        img.scrollY *= kdy;
        img.beVertical = entity.entity.isVertical();
        //padding部分
        int pl = (int) (edit.getPaddingLeft() * kdx + 0.5f);
        int pt = (int) (edit.getPaddingTop() * kdy + 0.5f);
        int pr = (int) (edit.getPaddingRight() * kdx);
        int pb = (int) (edit.getPaddingBottom() * kdy);

        //content部分
        int w0 = bitwd - pr - pl;
        int h0 = bithd - pb - pt;


        //绘制文本参数
        img.curFormat.w = w0;
        img.curFormat.h = h0;
        img.path = entity.entity.getItemFontStyle();//字体路径
        img.fontSize = entity.entity.getItemFontSize();//字号
        img.curFormat.kscale = kdx; //放大参数
        img.curFormat.deffontsize = edit.getTextSize() * kdx; //默认字符尺寸
        img.curFormat.lineHeight = edit.getLineHeight() * kdx; //默认字行高
        // Mask 0xf0 keeps the vertical bits of the editor's gravity and mask 0x0f keeps the
        // horizontal bits, for toBmp to place the text.
        img.curFormat.vertalign = edit.getGravity() & 0xf0;
        img.curFormat.horzalign = edit.getGravity() & 0x0f;


//填充标签各区域数据
        //A.生成文本图
        Bitmap bmpC = Bitmap.createBitmap(w0, h0, Bitmap.Config.ARGB_8888);
        Canvas cCont = new Canvas(bmpC);

        // Draws the editor's current content with the layout and formatting stored in img above.
        img.toBmp(cCont, edit.getEditableText(), 0);

        //B.生成标签底图
        Bitmap bmpL = Bitmap.createBitmap(bitwd, bithd, Bitmap.Config.ARGB_8888);
        Canvas cLabel = new Canvas(bmpL);
//边框
        Paint p1 = new Paint();
        // The print and quick-print paths use this plain look: a light grey label with a white
        // outline around the content area.
        if (!isBackImage) {
            p1.setColor(Color.LTGRAY);
            p1.setStyle(Paint.Style.FILL);
            cLabel.drawRect(0, 0, bitwd, bithd, p1);
            //绘制白色边框
            p1.setColor(Color.WHITE);
            p1.setStyle(Paint.Style.STROKE);
            cLabel.drawRect(pl, pt, pl + w0, pt + h0, p1);
        } else {
            Bitmap ss;
            Drawable drawable;
            // Offline, a bundled white drawable is used instead of downloading the label's
            // background image.
            if (PublicMethod.NetUtil.getNetWorkStart(act) == PublicMethod.NetUtil.NETWORK_NONE) {
                Clog.v("暂无网络！！");
                drawable = ContextCompat.getDrawable(act, R.drawable.white_background);
                ss = ((BitmapDrawable) drawable).getBitmap();
            } else {
                ss = PublicMethod.getBitMBitmap(entity.entity.getBackgroundImgUrl());
            }
            // A label with no background that loads (page 0, the plain white label) gets the white one.
            if (ss == null) {
                ss = ((BitmapDrawable) ContextCompat.getDrawable(act, R.drawable.white_background)).getBitmap();
            }
            // The background is stretched to the whole canvas; if scaling yields null, the
            // background and frame are skipped but the text is still drawn.
            ss = PublicMethod.zoomImg(ss, bitwd, bithd);
            if (ss != null) {
                cLabel.drawBitmap(ss, 0, 0, p1);
                //绘制白色边框
                p1.setStyle(Paint.Style.STROKE);
                // The frame reuses p1 after its alpha is set to 230 and before any colour change.
                p1.setAlpha(230);
                cLabel.drawRect(pl, pt, pl + w0, pt + h0, p1);
            }
        }
//文本
        cLabel.drawBitmap(bmpC, pl, pt, p1);
        return bmpL;
    }

    /**
     * 生成批量打印数据
     * @param act
     * @param entity  标签定义信息
     * @param dataCont 批量的内容数据
     * @param postion 批量的位置
     */
    public static void buildBatchPrintLabel(MainActivity act, MainModelEntity entity,View view,List<String> dataCont,int postion) {
        // This is kept in a static field, like batchBitmaps. Both are shared by all callers, and batchBitmaps
        // only grows here.
        BuildLabelBmp.postion = postion;
        // Each entry in dataCont yields one label bitmap.
        for (int i = 0; i < dataCont.size(); i++) {
            if (view == null) {
                return;
            }
            RichEditText rich = view.findViewById(R.id.et_show_banner_thing);

            String itemSize = entity.entity.getItemSize();
            String[] itemSizeS = itemSize.split("x");
            int w = Integer.parseInt(itemSizeS[0]);
            int h = Integer.parseInt(itemSizeS[1]);

            //待打印图宽和高
            int bitw = UnitConvert.mm2px(w);
            int bith = UnitConvert.mm2px(h);
            CustomImage image = new CustomImage(act);
            image.path = entity.entity.getItemFontStyle();//字体路径
            showEditStatus(rich, image, bitw, bith);

            //下面开始重绘标签
            String[] sizeArr = entity.entity.getItemSize().split("x");
            // Here the canvas is the item size times PRINT_DOTS_PER_MM in integer dots, and the
            // ratios below scale from the reference size to it.
            int bWidth = Integer.parseInt(sizeArr[0]) * UnitConvert.PRINT_DOTS_PER_MM;
            int bHeight = Integer.parseInt(sizeArr[1]) * UnitConvert.PRINT_DOTS_PER_MM;

            //布局放大比率
            float k_dx = bWidth / (float) bitw;
            float k_dy = bHeight / (float) bith;

            Clog.v("内容：" + CustomHtml.toHtml(rich.getEditableText()));
            //padding部分
            int pl = (int) (rich.getPaddingLeft() * k_dx + 0.5f);
            int pt = (int) (rich.getPaddingTop() * k_dy + 0.5f);

            //content部分
            int cw = bWidth - (int) (rich.getPaddingRight() * k_dx) - pl;
            int ch = bHeight - (int) (rich.getPaddingBottom() * k_dy) - pt;
            // The base layer matches the plain print look from doBuildLabelPreview: grey fill and
            // a white outline.
            Bitmap b1 = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
            Canvas cLabel = new Canvas(b1);
            Paint paint = new Paint();
            paint.setColor(Color.LTGRAY);
            paint.setStyle(Paint.Style.FILL);
            cLabel.drawRect(0, 0, bWidth, bHeight, paint);

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            cLabel.drawRect(pl, pt, pl + cw, pt + ch, paint);

            //2、生成内容图层
            Bitmap b2 = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
            Canvas c1 = new Canvas(b2);

            image.beVertical = entity.entity.isVertical();
            //绘制文本参数

            image.curFormat.kscale = k_dx; //放大参数

            image.curFormat.w = cw;
            image.curFormat.h = ch;

            image.curFormat.deffontsize = rich.getTextSize() * k_dx; //默认字符尺寸
            image.curFormat.lineHeight = rich.getLineHeight() * k_dx; //默认字行高
            image.curFormat.vertalign = rich.getGravity() & 0xf0;
            image.curFormat.horzalign = rich.getGravity() & 0x0f;

            //临时赋值
            Editable tmp = rich.getEditableText();

            tmp.clear();
            // append returns the same editable; it is cast because showEditStatus needs a
            // SpannableStringBuilder.
            SpannableStringBuilder ssb = (SpannableStringBuilder) tmp.append(dataCont.get(i));
            // The layout is measured again with the new text, because the call above measured the
            // old content. That also sets the scroll offset again, so it is scaled afterwards.
            showEditStatus(rich, ssb, image, bitw, bith);
            image.scrollY *= k_dy;
            image.toBmp(c1, ssb, 0);

            //生成打印图
            cLabel.drawBitmap(b2, pl, pt, paint);
            //绘制白色边框
            cLabel.drawRect(pl, pt, pl + cw, pt + ch, paint);
            // Only the finished label is kept; the content layer b2 is dropped.
            batchBitmaps.add(b1);

        }

    }


    /**
     * 对外的 生成打印图方法，主模块通过本方法 ，启动线程 生成打印图
     * WHAT=99
     *
     * @param act    MainActivity
     * @param entity 标签数据对象
     * @param view   该标签的图层
     */
    public static void buildPrintLabel(final MainActivity act, final MainModelEntity entity, final View view) {
        // The message is sent even when rendering fails, in which case curPreviewBmp is set to
        // null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap b = BuildLabelBmp.doBuildLabelPreview(act, entity, view, UnitConvert.PRINT_DOTS_PER_MM, false);
                act.curPreviewBmp = b;
                act.handler.sendEmptyMessage(IBJGlobal.MSG_PRINT_LABEL);
            }
        }).start();
    }

    /**
     * Unlike buildPrintLabel, this one sends nothing when rendering fails and leaves curPreviewBmp
     * unchanged.
     */
    public static void buildPrintLabels(final MainActivity act, final MainModelEntity entity, final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = BuildLabelBmp.doBuildLabelPreview(act, entity, view, UnitConvert.PRINT_DOTS_PER_MM, false);
                if (bmp != null) {
                    act.curPreviewBmp = bmp;
                    act.handler.sendEmptyMessage(IBJGlobal.MSG_PRINTQUICK_LABEL);
                }
            }
        }).start();
    }

    /**
     * Lays out the editor's current content; the cast requires its editable to be a
     * SpannableStringBuilder.
     */
    public static void showEditStatus(RichEditText edit, CustomImage img, int w, int h) {
        showEditStatus(edit, (SpannableStringBuilder) edit.getEditableText(), img, w, h);
    }

    /**
     * w and h are the reference label size; the wrap width excludes the editor's unscaled padding,
     * e.g. w 400 with paddings 10 and 10 wraps at 380.
     */
    public static void showEditStatus(RichEditText edit, SpannableStringBuilder ssb, CustomImage img, int w, int h) {
        int w1 = w - edit.getPaddingLeft() - edit.getPaddingRight();
        int h1 = h - edit.getPaddingTop() - edit.getPaddingBottom();

        // re only collects diagnostic text for the log.
        String re = "画文本：" + edit.getEditableText().toString()
                + ",标签(" + edit.getWidth() + "," + edit.getHeight() + ")"
                + ",文本(" + w1 + "," + h1 + ")";
        Layout layout1 = createStaticLayout(edit, ssb, w1);

        if (layout1 != null) {
            int w2 = layout1.getWidth();
            int h2 = layout1.getHeight();
            int ln = layout1.getLineCount();
            // The substitute height only affects the log text, so the check below is reached only
            // when the layout has no lines.
            if (h2 == 0) {
                h2 = ln * 100;
            }
            re = re + ",实际(" + w2 + "," + h2 + ")，偏移(" + edit.getScrollY() + ")";
            re += ",行数(" + ln + "):";
            for (int i = 0; i < ln; i++) {
                re += layout1.getLineTop(i) + "[" + layout1.getLineStart(i) + "," + layout1.getLineEnd(i) + "]-";
            }

            if (h2 == 0) {
                Clog.v("re=" + edit.toString());
            }

            // The offset is taken from the editor's current scroll; the caller scales it
            // afterwards.
            img.scrollY = edit.getScrollY();
            //当层布局偏移距离小于1时，设置滚动为1
            if ((layout1.getHeight() > h1) && (img.scrollY == 0)) {
                img.scrollY = 1;
            }
        }
        Clog.v(re);
        // Stored even when null, which is what doBuildLabelPreview checks to abandon rendering.
        img.curFormat.layout = layout1;
    }

    /**
     * Returns null for a wrap width under 1, e.g. when padding is at least as wide as the label.
     */
    public static Layout createStaticLayout(RichEditText edit, SpannableStringBuilder ssb, int maxWidth) {
        if (maxWidth < 1) {
            return null;
        }
        Layout layout1 = null;
        // From API 23 the builder carries the editor's paint, font padding and line spacing; the
        // builder takes extra spacing before the multiplier.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder
                    = StaticLayout.Builder.obtain(ssb, 0, ssb.length(), edit.getPaint(), maxWidth);

            // 此处针对各个属性设置对应api的值
            builder.setAlignment(Layout.Alignment.ALIGN_NORMAL); // 设置对齐方式
            builder.setIncludePad(edit.getIncludeFontPadding()); // 设置是否包含上下padding
            builder.setLineSpacing(edit.getLineSpacingExtra(), edit.getLineSpacingMultiplier()); // 设置行间距
            layout1 = builder.build();
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The constructor for API 16 to 22 takes the multiplier before the extra spacing.
            layout1 = new StaticLayout(ssb, edit.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL,
                    edit.getLineSpacingMultiplier(),
                    edit.getLineSpacingExtra(),
                    edit.getIncludeFontPadding());
        } else {
            // Below API 16 the editor's spacing getters do not exist, so multiplier 1 and extra 1
            // are used.
            layout1 = new StaticLayout(ssb, edit.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL,
                    1, 1, edit.getIncludeFontPadding());
        }
        return layout1;
    }
}
