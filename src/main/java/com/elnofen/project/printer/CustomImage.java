/*
 * Renders an Android Spanned rich text into a bitmap by following the line breaks of a prepared
 * Layout held in curFormat.layout. toBmp resets state and opens the first line. It then walks the
 * text by alignment, quote, paragraph and character-style span ranges, and stacks the finished
 * line bitmaps onto the caller's Canvas. The walkers share mutable state: curFormat carries the
 * active flags and sizes, curLine and curCanvas are the line being drawn, and iChar is a character
 * offset. iChar must advance once per character, newline and image so it stays in step with the
 * Layout's line-end offsets, because reaching the current line's end starts a new TEXTLINE bitmap.
 * beVertical chooses between horizontal text and rotated, glyph-by-glyph output.
 */
package com.elnofen.project.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.elnofen.project.handle.RichEditImageGetter;
import com.elnofen.project.utils.PublicMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomImage {

    public int fontSize = 28;

    /**
     * Bit in toBmp's option: when clear, paragraph alignment spans are applied and paragraphs
     * drawn consecutively; when set, the whole text goes to withinDiv and each paragraph is drawn
     * on its own.
     */
    private static final int TO_HTML_PARAGRAPH_FLAG = 1;
    /**
     * Monitor for toBmp. Java interns string literals, so every CustomImage instance synchronizes
     * on this same object and renders one at a time.
     */
    private final String Lock = "YMJ_TO_BMP_Lock";

    /**
     * When true, glyphs and images are rotated by -90 degrees and doJoinLines stacks lines from
     * the bottom up instead of top down.
     */
    public boolean beVertical;
    /**
     * Font file path; when it names an existing file, withinStyleText loads its Typeface on every
     * text run, otherwise the default font is used.
     */
    public String path;

    public Activity activity;
    /**
     * Shared state written by the span walkers and read by the renderers; the caller must set its
     * layout, w, h, kscale and alignments before toBmp.
     */
    public TEXTFORMAT curFormat;

    /**
     * Format state for the current run: character flags are switched on per style run in
     * withinParagraph and off after it, while alignments, blockquote depth, layout and sizes
     * persist across runs.
     */
    public class TEXTFORMAT {
        public String family; //字体
        public int aligment; //段落的对齐
        public int isSup; //上标
        public int isSub; //下标
        public int isBold; //加粗
        public int isItalic; //倾斜
        public int isUnderline; //下划线
        public int isStrike; //删除线
        public int vertalign; //垂直对齐
        public int horzalign; //水平对齐
        public int blockquote; //父缩进
        public float fontsize; //当前字体
        public float deffontsize = 16; //默认字体
        public float lineHeight; //行距

        /**
         * Target size in pixels: w is the width of every line bitmap and the wrap limit in
         * vertical mode, h is the box height doJoinLines aligns against.
         */
        public float w;
        public float h;
        /**
         * Prepared layout whose line tops, ascents and line-end offsets decide where each TEXTLINE
         * starts, how tall it is and where its baseline sits.
         */
        public Layout layout;

        /**
         * Scale applied to Layout line heights, baselines, image sizes and AbsoluteSizeSpan font
         * sizes; 1.0 draws at the Layout's own size.
         */
        public float kscale = 1.0f;

        /**
         * Resets font size and character flags only; family, alignments, blockquote depth and
         * layout stay as they are.
         */
        public void clear() {
            fontsize = this.deffontsize;
            endOfP();
        }

        public void endOfP() {
            this.isSup = 0;
            this.isSub = 0;
            this.isBold = 0;
            this.isItalic = 0;
            this.isUnderline = 0;
            this.isStrike = 0;
        }
    }

    /**
     * One rendered line: maxw is the x cursor and used width, endc the exclusive end offset of its
     * Layout line, base the baseline distance from the line top before kscale.
     */
    public class TEXTLINE {
        public int width;
        public int height; //行高
        public int base; //基线
        public Bitmap bmp; //位图
        public int maxw; //最大宽度
        public int endc; //末尾的字符

        public TEXTLINE(int w, int h, int b, int e) {
            width = w;
            height = h;
            endc = e;
            base = b;

            bmp = null;
            // doNewLine keeps the height at least 10, so a line gets no bitmap only when
            // curFormat.w is below 1.
            if (w > 0 && h > 0) {
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            }
            maxw = 0;
        }
    }

    private Canvas curCanvas;
    private TEXTLINE curLine;
    private List<TEXTLINE> listLine = new ArrayList<TEXTLINE>();
    /**
     * Index of the current Layout line, -1 until the first doNewLine.
     */
    private int iLine = -1;
    /**
     * Compared with curLine.endc to start new lines; every text character, consumed newline and
     * image span must advance it.
     */
    private int iChar = 0; //字符位置游标

    /**
     * Read only for horizontal text with CENTER_VERTICAL, where a nonzero value replaces
     * centering.
     */
    public float scrollY;

    /**
     * The context must be an Activity; any other Context fails the cast with a ClassCastException.
     */
    public CustomImage(Context context) {
        this.curFormat = new TEXTFORMAT();
        this.activity = (Activity) context;
    }

    /**
     * Same as toBmp with option 0, so alignment spans are applied and paragraphs drawn
     * consecutively.
     */
    @Deprecated
    public void toBmp(Canvas canvas, Spanned spaned) {
        toBmp(canvas, spaned, 0);
    }

    public void toBmp(Canvas canvas, Spanned spaned, int option) {
        synchronized (Lock) {
            doClear();
            doNewLine();
            withinHtml(spaned, option);
            doJoinLines(canvas);
        }
    }

    /**
     * Renders the given text into the line bitmaps.
     *
     * @param text   the text to iterate over
     * @param option
     */
    private void withinHtml(Spanned text, int option) {
        if ((option & TO_HTML_PARAGRAPH_FLAG) == 0) {
            encodeTextAlignmentByDiv(text, option);
        } else {
            withinDiv(text, 0, text.length(), option);
        }
    }

    /**
     * Applies the paragraph alignment spans to the current format, then renders each span range.
     */
    public void encodeTextAlignmentByDiv(Spanned text, int option) {
        final int len = text.length();

        // Walks ranges bounded by ParagraphStyle transitions; with several AlignmentSpans over a
        // range the last in getSpans order wins. horzalign is one value read by doJoinLines after
        // the walk, so the last range that sets it decides the alignment of every line.
        for (int ix = 0; ix < len; ) {
            int next = text.nextSpanTransition(ix, len, ParagraphStyle.class);
            Layout.Alignment align = null;
            for (ParagraphStyle ps : text.getSpans(ix, next, ParagraphStyle.class)) {
                if (ps instanceof AlignmentSpan) {
                    align = ((AlignmentSpan) ps).getAlignment();
                    if (align == Layout.Alignment.ALIGN_CENTER) {
                        // Mapped to the gravity values doJoinLines reads. A range without an
                        // AlignmentSpan keeps the previous value.
                        curFormat.horzalign = Gravity.CENTER_HORIZONTAL;
                    } else if (align == Layout.Alignment.ALIGN_OPPOSITE) {
                        curFormat.horzalign = Gravity.RIGHT;
                    } else {
                        curFormat.horzalign = Gravity.LEFT;
                    }
                }
            }

            withinDiv(text, ix, next, option);
            ix = next;
        }
    }

    /**
     * Raises curFormat.blockquote once per QuoteSpan covering each sub-range and lowers it by the
     * same count afterwards, so the depth is balanced when the loop ends.
     */
    private void withinDiv(Spanned text, int start, int end, int option) {
        int next;
        while (start < end) {
            next = text.nextSpanTransition(start, end, QuoteSpan.class);
            QuoteSpan[] quotes = text.getSpans(start, next, QuoteSpan.class);
            for (QuoteSpan quote : quotes) {
                curFormat.blockquote++;
            }

            withinBlockquote(text, start, next, option);

            for (QuoteSpan quote : quotes) {
                curFormat.blockquote--;
            }

            start = next;
        }
    }

    /**
     * FIRSTSTRONG_LTR decides by the first strongly directional character in the range and falls
     * back to left-to-right when there is none.
     */
    private String getTextDirection(Spanned text, int start, int end) {
        if (TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl(text, start, end - start)) {
            return " dir=\"rtl\"";
        } else {
            return " dir=\"ltr\"";
        }
    }

    /**
     * Builds an HTML-style attribute. Example: forceNoVerticalMargins true plus a
     * paragraph-flagged center AlignmentSpan as the last such span gives style="margin-top:0;
     * margin-bottom:0; text-align:center;" with a leading space; neither part gives an empty
     * string.
     */
    private String getTextStyles(Spanned text, int start, int end, boolean forceNoVerticalMargins, boolean includeTextAlign) {
        String marginParts = null;
        String textAlignParts = null;
        if (forceNoVerticalMargins) {
            marginParts = "margin-top:0; margin-bottom:0;";
        }
        if (includeTextAlign) {
            AlignmentSpan[] alignmentSpans = text.getSpans(start, end, AlignmentSpan.class);
            // Only use the last AlignmentSpan with flag SPAN_PARAGRAPH
            for (int i = alignmentSpans.length - 1; i >= 0; i--) {
                AlignmentSpan s = alignmentSpans[i];
                if ((text.getSpanFlags(s) & Spanned.SPAN_PARAGRAPH) == Spanned.SPAN_PARAGRAPH) {
                    Layout.Alignment alignment = s.getAlignment();
                    if (alignment == Layout.Alignment.ALIGN_NORMAL) {
                        textAlignParts = "text-align:start;";
                    } else if (alignment == Layout.Alignment.ALIGN_CENTER) {
                        textAlignParts = "text-align:center;";
                    } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                        textAlignParts = "text-align:end;";
                    }
                    break;
                }
            }
        }
        if (marginParts == null && textAlignParts == null) {
            return "";
        }

        StringBuilder style = new StringBuilder();
        style.append(" style=\"");
        if (marginParts != null && textAlignParts != null) {
            style.append(marginParts).append(" ").append(textAlignParts);
        } else if (marginParts != null) {
            style.append(marginParts);
        } else if (textAlignParts != null) {
            style.append(textAlignParts);
        }
        style.append("\"");
        return style.toString();
    }

    /**
     * Renders the paragraphs either consecutively or one by one, depending on the option.
     *
     * @param text   the text to iterate over
     * @param option
     */
    private void withinBlockquote(Spanned text, int start, int end, int option) {
        if ((option & TO_HTML_PARAGRAPH_FLAG) == 0) {
            withinBlockquoteConsecutive(text, start, end);
        } else {
            withinBlockquoteIndividual(text, start, end);
        }
    }

    /**
     * Renders each newline-separated paragraph on its own.
     */
    private void withinBlockquoteIndividual(Spanned text, int start, int end) {
        // Tracks whether the previous paragraph was a list item; it is reset at an empty piece and
        // after the final paragraph.
        boolean inBlockquote = false;
        // The loop uses <= so the empty piece after a trailing newline is still visited, and start
        // = next + 1 ends it once next reaches end. An empty piece between two newlines renders
        // nothing. Here new lines come only from the Layout offsets inside the renderers, so each
        // newline still moves the cursor.
        while (start <= end) {
            int next = TextUtils.indexOf(text, '\n', start, end);
            if (next < 0) {
                next = end;
            }

            if (next != start) {
                ParagraphStyle[] paragraphs = text.getSpans(start, next, ParagraphStyle.class);
                boolean hasQuoteSpan = false;
                // A paragraph-flagged BulletSpan marks the paragraph as a list item.
                for (ParagraphStyle paragraphStyle : paragraphs) {
                    if ((text.getSpanFlags(paragraphStyle) & Spanned.SPAN_PARAGRAPH) != Spanned.SPAN_PARAGRAPH) {
                        continue;
                    }
                    if (paragraphStyle instanceof BulletSpan) {
                        hasQuoteSpan = true;
                        break;
                    }
                }
                if (hasQuoteSpan && !inBlockquote) {
                    inBlockquote = true;
                }
                if (inBlockquote && !hasQuoteSpan) {
                    inBlockquote = false;
                }

                String dir = getTextDirection(text, start, next);

                String elementStyles = getTextStyles(text, start, next, !hasQuoteSpan, true);
                withinParagraph(text, start, next);

                if (next == end && inBlockquote) {
                    inBlockquote = false;
                }
            } else if (inBlockquote) {
                inBlockquote = false;
            }
            // Only a real newline advances iChar; next equal to end means none was found. For
            // "ab\ncd" over 0..5, "ab" moves iChar to 2, the newline to 3, "cd" to 5, and start
            // becomes 6 to end the loop.
            if (next < end) {
                iChar++;
            }
            start = next + 1;
        }
    }

    /**
     * Renders the paragraphs one after another, starting a new line after each run of newlines.
     */
    private void withinBlockquoteConsecutive(Spanned text, int start, int end) {
        while (start < end) {
            int next = TextUtils.indexOf(text, '\n', start, end);
            if (next < 0) {
                next = end;
            }

            int nl = 0;
            // A run of newlines is swallowed whole and yields a single doNewLine; the cursor still
            // moves past each newline, so "ab\n\ncd" keeps the Layout's empty line before "cd".
            while (next < end && text.charAt(next) == '\n') {
                nl++;
                next++;
            }

            // The paragraph is drawn without its trailing newlines, which are then added to iChar
            // in one step so the cursor matches the Layout offsets.
            withinParagraph(text, start, next - nl);
            iChar += nl;
            if (nl > 0) {
                Clog.w("换行符:前行长-" + curLine.maxw);
                doNewLine();
            }

            start = next;
        }
    }

    //重要！完整的段落进行并检出所有段落规则
    private void withinParagraph(Spanned text, int start, int end) {
        Clog.w("篇段：" + start + "--" + end);
        int next;
        // Each pass handles one run between CharacterStyle transitions: its spans switch curFormat
        // flags on, the run is drawn as an image or as text, and the same spans switch the flags
        // off, so flags do not leak into the next run.
        for (int i = start; i < end; i = next) {
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
            CharacterStyle[] style = text.getSpans(i, next, CharacterStyle.class);
            Drawable drawable = null;
            String log = "格式【" + i + "," + next + "】:";
            boolean isImage = false;
            int width = 0;
            int height = 0;
            boolean isSized = false;
            AbsoluteSizeSpan absSpan = null;
            ForegroundColorSpan forSpan = null;
            for (int j = 0; j < style.length; j++) {
                CharacterStyle ws = style[j];
                if (ws instanceof TypefaceSpan) {  //字体
                    curFormat.family = ((TypefaceSpan) ws).getFamily(); //宋体，黑体，楷书，隶书，等线
                    log += curFormat.family;
                }
                if (ws instanceof StyleSpan) {  //字型
                    int s = ((StyleSpan) ws).getStyle();
                    if ((s & Typeface.BOLD) != 0) { //BOLD 1
                        curFormat.isBold = 1;
                        log += "黑体";
                    }
                    if ((s & Typeface.ITALIC) != 0) { //ITALIC 2
                        curFormat.isItalic = 1;
                        log += "斜体";
                    }
                }
                if (ws instanceof UnderlineSpan) {  //下划线
                    curFormat.isUnderline = 1;
                    log += "底线";
                }
                if (ws instanceof StrikethroughSpan) {  //删除线
                    curFormat.isStrike = 1;
                    log += "删除线";
                }
                if (ws instanceof SuperscriptSpan) {  //上标
                    curFormat.isSup = 1;
                    log += "上标";
                }
                if (ws instanceof SubscriptSpan) {  //下标
                    curFormat.isSub = 1;
                    log += "下标";
                }
                if (ws instanceof URLSpan) {  //超链接
                    log += "链接";
                }
                // With several ImageSpans over one run, the last one processed decides the
                // drawable and size.
                if (ws instanceof ImageSpan) {    // 图片
                    ImageSpan curSpan = ((ImageSpan) ws);
                    log += "图片[" + curSpan.getSource() + "]";
                    drawable = curSpan.getDrawable();
                    // A UrlDrawable with no loaded image falls back to decoding the file named by
                    // the span source, its size multiplied by UnitConvert.mdensity; an empty
                    // source leaves drawable null, which withinStyleBmp skips after moving the
                    // cursor.
                    if (drawable instanceof RichEditImageGetter.UrlDrawable) {
                        drawable = ((RichEditImageGetter.UrlDrawable) drawable).getDrawable();
                        if (drawable == null) {
                            String source = curSpan.getSource();
                            if (!TextUtils.isEmpty(source)) {
                                Clog.w("bmpDrawable = NULL/" + source + "," + UnitConvert.mdensity);
                                Bitmap bmap = KMBitmap.loadBmpFromFile(source);
                                drawable = new BitmapDrawable(bmap);
                                width = (int) (drawable.getIntrinsicWidth() * UnitConvert.mdensity);
                                height = (int) (drawable.getIntrinsicHeight() * UnitConvert.mdensity);
                            }
                            isImage = true;
                        } else {
                            width = drawable.getIntrinsicWidth(); //ImageSpan里的图宽度
                            height = drawable.getIntrinsicHeight(); //ImageSpan里的图高度
                            isImage = true;
                        }

                    } else {
                        width = drawable.getIntrinsicWidth(); //ImageSpan里的图宽度
                        height = drawable.getIntrinsicHeight(); //ImageSpan里的图高度
                        isImage = true;
                    }
                }
                if(ws instanceof AbsoluteSizeSpan) { //绝对大小
                    absSpan = (AbsoluteSizeSpan) ws;
                }

                // RelativeSizeSpan, ForegroundColorSpan, BackgroundColorSpan and URLSpan are only
                // logged; text is always painted black at curFormat.fontsize.
                if(ws instanceof RelativeSizeSpan) { //比例大小（表示2倍于普通文本）
                    float scale = ((RelativeSizeSpan) ws).getSizeChange();
                    log += "相对字号" + scale;
                }
                if(ws instanceof ForegroundColorSpan) { //文字颜色
                    forSpan = (ForegroundColorSpan) ws;
                    log += "颜色" + forSpan.getForegroundColor();
                }
                if(ws instanceof BackgroundColorSpan) { //文字背景颜色
                    log += "背景" + ((BackgroundColorSpan)ws).getBackgroundColor();
                }
            }
            // The condition holds exactly when an AbsoluteSizeSpan covers the run. A pixel size
            // (getDip false) is divided by display density, any result under 10 becomes 16, then
            // sp2px and kscale give the paint size. Example: 48 px at density 3 gives 16; 14 px at
            // density 2 gives 7, raised to 16.
            if((forSpan != null || absSpan != null) && absSpan != null){
                boolean isSp = absSpan.getDip();
                float curSize = absSpan.getSize();
                if(!isSp) {
                    curSize = curSize / KMApplication.getApplication().getResources().getDisplayMetrics().density;
                }
                if(curSize < 10) curSize = 16;
                curFormat.fontsize = UnitConvert.sp2px(curSize) * curFormat.kscale;
                isSized = true;
            }
            log += ",字体=" + curFormat.fontsize + "," + isImage + "," + drawable;
            Clog.w(log);
            if (isImage) {
                withinStyleBmp(drawable, width, height, i, next);
            } else {
                withinStyleText(text, i, next);
            }
            // After a sized run the size returns to deffontsize, not to whatever size was active
            // before the run.
            if (isSized == true) { curFormat.fontsize = curFormat.deffontsize; }
            for (int j = style.length - 1; j >= 0; j--) {
                boolean is_bg = style[j] instanceof BackgroundColorSpan;
                boolean is_font = style[j] instanceof ForegroundColorSpan;
                boolean is_size = style[j] instanceof RelativeSizeSpan;
                boolean is_ab_size = style[j] instanceof AbsoluteSizeSpan;
                boolean is_url = style[j] instanceof URLSpan;
                if (style[j] instanceof StrikethroughSpan) {  //删除线
                    curFormat.isStrike = 0;
                }
                if (style[j] instanceof UnderlineSpan) {  //下划线
                    curFormat.isUnderline = 0;
                }
                if (style[j] instanceof SubscriptSpan) {  //下标
                    curFormat.isSub = 0;
                }
                if (style[j] instanceof SuperscriptSpan) {  //上标
                    curFormat.isSup = 0;
                }
                if (style[j] instanceof TypefaceSpan) { //字体
                    String f = ((TypefaceSpan) style[j]).getFamily();
                    if (f.equals("monospace")) {
                    }
                }
                if (style[j] instanceof StyleSpan) { //字型
                    int s = ((StyleSpan) style[j]).getStyle();
                    if ((s & Typeface.BOLD) != 0) { //BOLD 1
                        curFormat.isBold = 0;
                    }
                    if ((s & Typeface.ITALIC) != 0) { //ITALIC 2
                        curFormat.isItalic = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws one style run into the current line bitmap, advancing iChar per character and opening
     * new lines when it reaches curLine.endc.
     */
    private void withinStyleText(CharSequence text, int start, int end) {
        Clog.w("start:" + String.valueOf(start) + ",end：" + String.valueOf(end));
        String content = text.subSequence(start, end).toString();
        TextPaint paint = new TextPaint();
        Typeface font = KMGlobal.defaultfont;
        if (path != null && path.length() > 1) {
            File tf = new File(path);
            if (tf.exists()) {
                Typeface tfont = Typeface.createFromFile(path);
                if (tfont != null) {
                    font = tfont;
                    if (curFormat.isUnderline != 0) {
                        int under_h = 0;
                        if(path.contains("隶书") || path.contains("轻松手写体3（繁）")){
                            under_h = (int)(curFormat.fontsize * 0.2 * curFormat.kscale);
                        }else if(path.contains("站酷庆科黄油体")){
                            under_h = (int)(curFormat.fontsize * 0.25 * curFormat.kscale);
                        }
                        Clog.w("底线:" + curFormat.fontsize + "," + under_h);
                    }
                }
            }
        }
        paint.setTypeface(font);
        boolean is_underline = (curFormat.isUnderline != 0);
        // Vertical mode turns off the paint underline because a bar is drawn under each rotated
        // glyph instead.
        if (beVertical == true) {
            is_underline = false;
        }
        paint.setUnderlineText(is_underline);
        Clog.w("下划线：" + is_underline);
        paint.setFakeBoldText(curFormat.isBold != 0);
        float skewX = (curFormat.isItalic != 0) ? -0.5f : 0f;
        paint.setTextSkewX(skewX);
        paint.setTextSize(curFormat.fontsize);
        paint.setColor(Color.BLACK);
        paint.setLinearText(true);
        Rect bounds = new Rect();
        paint.getTextBounds("国", 0, 1, bounds);
        float h = paint.descent() - paint.ascent() + 7;
        Clog.w("ascent=" + paint.descent() + ";" + paint.ascent());
        // Baseline y inside the line bitmap: the stored Layout ascent scaled by kscale, recomputed
        // after each new line.
        float below = (curLine.base * curFormat.kscale); //基线修正
        Clog.w("文本：【" + content + "】，字体=" + path + "-" + curFormat.fontsize + ",字宽=" + paint.measureText(content) + "，字高=" + h + ",行高=" + curLine.height + ",基线=" + below);
        String outs = "";
        // Vertical mode draws glyph by glyph: each character becomes its own bitmap, is rotated
        // -90 degrees unless it is one of the listed brackets, is centered in the line height, and
        // moves maxw by its rotated width.
        if (beVertical == true) {
            for (int c = 0; c < content.length(); c++) {
                char cur = content.charAt(c);
                float f_w = PublicMethod.calcHeight(String.valueOf(cur), paint, curFormat.kscale); //实际点
                // The break check runs before drawing, so the character whose offset equals the
                // line end, or whose width would reach curFormat.w, starts the new line.
                if (iChar >= curLine.endc) {
                    Clog.w("上行结束：" + curLine.maxw);
                    doNewLine();
                } else if (curLine.maxw + f_w >= curFormat.w) {
                    Clog.w("行宽越界：" + curLine.maxw + "(+" + h + ")->" + curFormat.w);
                    doNewLine();
                }
                Bitmap bmp = PublicMethod.fromText(String.valueOf(cur), paint, curFormat.kscale);
                int Bw = bmp.getWidth();
                int Bh = bmp.getHeight();
                String skip_char = "{}[]<>()"; //不旋转的字符白名单
                if (!skip_char.contains(String.valueOf(cur))) {  //竖排旋转
                    bmp = PublicMethod.rotate(bmp, -90);
                }
                int Rw = bmp.getWidth();
                int Rh = bmp.getHeight();
                Clog.w("V[" + curLine.maxw + "," + curLine.height + "]" + cur + "(" + iChar + "/" + curLine.endc + ")--->" + Bw + "," + Bh + "/" + Rw + "," + Rh);
                float off = ((curLine.height - Rh) / 2);
                curCanvas.drawBitmap(bmp, curLine.maxw, off, paint);
                if(curFormat.isUnderline != 0) {
                    // The vertical underline is a bar 6*kscale pixels tall along the line's bottom
                    // edge, as wide as the rotated glyph.
                    float stroke = 6.0f * curFormat.kscale;
                    curCanvas.drawRect(curLine.maxw, (curLine.height - stroke), curLine.maxw + Rw, curLine.height - 1, paint);
                }
                curLine.maxw += Rw;
                iChar++;
            }
        } else {
            // Horizontal mode batches characters in outs and draws each batch with one drawText
            // call; only Layout line ends break lines here, with no width check.
            for (int c = 0; c < content.length(); c++) {
                char cur = content.charAt(c);
                String temp = outs + String.valueOf(cur);
                float f_width = paint.measureText(temp); //理论显示位置（逻辑点）
                float f_w = PublicMethod.calcWidth(String.valueOf(cur), paint, curFormat.kscale); //实际点
                // At a line end the batch is drawn on the old line, a new line opens and the
                // current character starts the next batch. Example: endc 6 and "hello world" from
                // offset 0 draw "hello " when c is 6, and "w" begins the new batch.
                if (iChar >= curLine.endc) {
                    float wid = paint.measureText(outs);
                    curCanvas.drawText(outs, curLine.maxw, below, paint);
                    curLine.maxw += wid;
                    doNewLine();
                    outs = String.valueOf(cur);
                    below = (curLine.base * curFormat.kscale); //基线修正y
                    Clog.w("文本：【" + content + "】，字体=" + path + "-" + curFormat.fontsize + ",字宽=" + paint.measureText(content) + "，字高=" + h + ",行高=" + curLine.height + ",基线=" + below);
                } else {
                    outs += String.valueOf(cur);
                }
                iChar++;
            }
            // Flushes the tail of the run; maxw advances by its measured width so the next run
            // continues where this one stopped.
            if (outs.length() > 0) {
                float wid = paint.measureText(outs);
                curCanvas.drawText(outs, curLine.maxw, below, paint);
                curLine.maxw += wid;
                outs = "";
            }
        }
    }

    /**
     * iChar is set to next first, so the image span's characters count even when drawable is null
     * and the method returns early.
     */
    private void withinStyleBmp(Drawable drawable, int Bw, int Bh, int start, int next) {
        iChar = next;
        if (drawable == null) {
            return;
        }
        Clog.w("图片：" + drawable.getBounds() + ",宽度=" + Bw + "，高度=" + Bh);

        int w = 0, h = 0;
        // Sizes passed in win; zero falls back to the drawable's intrinsic size. Both are scaled
        // by kscale.
        if(Bw == 0 || Bh == 0) {
            w = (int)(drawable.getIntrinsicWidth() * curFormat.kscale);
            h = (int)(drawable.getIntrinsicHeight() * curFormat.kscale);
        }else {
            w = (int)(Bw * curFormat.kscale);
            h = (int)(Bh * curFormat.kscale);
        }
        if (beVertical == true) {
            // iChar already points past the image, so strict > keeps an image ending exactly at
            // endc on this line. Example: image at offset 9 with endc 10 gives iChar 10 and no
            // break; at offset 10 it gives 11 and a new line.
            if (iChar > curLine.endc || (curLine.maxw + w) > curFormat.w) { //宽度向右溢出，则换行
                doNewLine();
            }
        }else { //横排
            if (iChar > curLine.endc) {
                doNewLine();
            }
        }
        // The drawable must be a BitmapDrawable; other Drawable types fail this cast.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null) {
            Bitmap scaled = KMBitmap.toScale(bitmap, w, h, bitmap.getConfig());
            int Iw = scaled.getWidth(); //ImageSpan里的图宽度
            int Ih = scaled.getHeight(); //ImageSpan里的图高度
            // Uses the unrotated height: centered in vertical mode, bottom aligned in horizontal
            // mode.
            int hy = (curLine.height - h) / 2; //居中显示符号
            if (beVertical == false) {
                hy = curLine.height - h;  //横排时底部对齐
            }
            if (beVertical == true) {
                scaled = PublicMethod.rotate(scaled, -90);
            }
            w = scaled.getWidth();
            h = scaled.getHeight();
            curCanvas.drawBitmap(scaled, curLine.maxw, hy, null);
            Clog.w("V[" + curLine.maxw + "," + curLine.height + "]图片--->" + Iw + "," + Ih + "/" + w + "," + h);
        } else {
            Clog.w("图片为空");
        }
        // maxw advances by the rotated width when drawn, or by the scaled width when the bitmap is
        // null.
        curLine.maxw += w;
    }

    /**
     * Resets per-render state only; horzalign, vertalign, blockquote, layout and sizes carry over
     * between toBmp calls.
     */
    private void doClear() {
        curFormat.clear();
        Outs = "";
        listLine.clear();
        iLine = -1;
        iChar = 0;
    }

    /**
     * Opens the next line bitmap and points curCanvas at it. Inside the Layout, height is the
     * distance to the next line's top, or to the Layout height for the last line, scaled by
     * kscale, rounded, floored at 10. Example: tops 0 and 42 with kscale 1.5 give 63.
     */
    private void doNewLine() {
        iLine++;
        int lcount = curFormat.layout.getLineCount();
        if (iLine < lcount) {
            // Ascent is negative, so its negation is the baseline distance from the line top;
            // kscale is applied where it is used.
            int line_b = -curFormat.layout.getLineAscent(iLine);
            int line_h; //末行以布局总高度计算
            if (iLine < (lcount - 1)) {
                line_h = (int) (((curFormat.layout.getLineTop(iLine + 1) - curFormat.layout.getLineTop(iLine)) * curFormat.kscale) + 0.5f);
            } else {
                line_h = (int) (((curFormat.layout.getHeight() - curFormat.layout.getLineTop(iLine)) * curFormat.kscale) + 0.5f);
            }

            int w = (int) (curFormat.w);
            int h = Math.abs(line_h);
            int line_e = curFormat.layout.getLineEnd(iLine);
            Clog.w("新行[" + iLine + "/" + lcount + "] 截止字符位置:" + line_e + "，宽=" + w + ",高=" + line_h);
            h = (h < 10) ? 10 : h;
            curLine = new TEXTLINE(w, h, line_b, line_e);
            listLine.add(curLine);
            if(curLine.bmp != null) {
                curCanvas = new Canvas(curLine.bmp);
            }
        }else {  //大于行数时候处理，沿用上一行的尺寸
            // Past the last Layout line, the previous line's width, height, baseline and end
            // offset are copied.
            int w = curLine.width;
            int h = curLine.height;
            int b = curLine.base;
            int line_e = curLine.endc;
            curLine = new TEXTLINE(w, h, b, line_e);
            listLine.add(curLine);
            if(curLine.bmp != null) {
                curCanvas = new Canvas(curLine.bmp);
            }
            Clog.w("新增行：" + iLine + ":");
        }
    }

    /**
     * finH, the total of all line heights, is the block height used for vertical alignment.
     */
    private void doJoinLines(Canvas finCanvas) {
        int finH = 0;
        int Y = 0;
        int X = 0;
        for (int i = 0; i < listLine.size(); i++) {
            TEXTLINE line = listLine.get(i);
            finH += line.height;
        }
        // Vertical mode places lines upward from a bottom edge Y, so the first line lands lowest.
        // Example: finH 300 and h 500 with CENTER_VERTICAL give Y 400, and the block fills 100 to
        // 400. A vertalign matching no case leaves Y at 0.
        if (beVertical == true) {
            switch (curFormat.vertalign) {
                case Gravity.TOP:
                    Y = finH;
                    break;
                case Gravity.BOTTOM:
                    Y = (int)curFormat.h;
                    break;
                case Gravity.CENTER_VERTICAL:
                    Y = (int) (finH + curFormat.h) / 2;
                    break;
            }
            Clog.w("竖版 (" + curFormat.h + "," + curFormat.w + "),尾列 = " + Y + "(" + scrollY + "),总宽：" + finH + "," + curFormat.vertalign);
            for (int i = 0; i < listLine.size(); i++) {
                TEXTLINE line = listLine.get(i);
                // RIGHT and center use the line's used width: with w 600 and maxw 400, RIGHT gives
                // X 200 and center 100. A horzalign matching no case keeps X from the previous
                // line, 0 for the first.
                switch (curFormat.horzalign) {
                    case Gravity.LEFT:
                        X = 0;
                        break;
                    case Gravity.RIGHT:
                        X = (int) (curFormat.w - line.maxw);
                        break;
                    case Gravity.CENTER_HORIZONTAL: //CENTER
                        X = (int) (curFormat.w - line.maxw) / 2;
                        break;
                }
                Y = Y - line.height;
                Clog.w("JOIN_" + i + ":(" + Y + "," + X + ")" + "---(" + line.height + "," + line.maxw + ")");
                if(line.bmp != null) {
                    finCanvas.drawBitmap(line.bmp, X, Y, null);
                }else{
                    Clog.w("BMP is NULL:");
                }
            }
        }else {
            switch (curFormat.vertalign) {
                case Gravity.TOP:
                    Y = 0;
                    break;
                case Gravity.BOTTOM:
                    Y = (int)(curFormat.h - finH);
                    break;
                case Gravity.CENTER_VERTICAL:
                    // A nonzero scrollY overrides centering and shifts the block up by that many
                    // pixels.
                    if (scrollY == 0) {
                        Y = (int)(curFormat.h - finH) / 2;
                    }else{
                        Y = (int) -scrollY;
                    }
                    break;
            }
            for (int i = 0; i < listLine.size(); i++) {
                TEXTLINE line = listLine.get(i);
                switch (curFormat.horzalign) {
                    case Gravity.LEFT:
                        X = 0;
                        break;
                    case Gravity.RIGHT:
                        X = (int) (curFormat.w - line.maxw);
                        break;
                    case Gravity.CENTER_HORIZONTAL: //CENTER
                        X = (int) (curFormat.w - line.maxw) / 2;
                        break;
                }
                // Only the used width maxw of each line is copied; the unused right part of its
                // bitmap is not drawn.
                Rect src = new Rect(0, 0, line.maxw, line.height);
                Rect dst = new Rect(X, Y, X + line.maxw, Y + line.height);
                finCanvas.drawBitmap(line.bmp, src, dst, null);
                Y += line.height;
            }
        }
    }

    private String Outs = "";

}
