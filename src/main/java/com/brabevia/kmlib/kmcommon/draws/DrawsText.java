/*
 * Lays a text string out into a bitmap, either wrapped over many lines or on one line, and records
 * its measured size. buildBitmap cleans data, converts fontSize from millimetres to pixels and
 * picks the working box. doDrawText then creates m_paint, measures the text (shrinking the size
 * first when chkAdjust is set) and draws each character separately at computed positions. The
 * passes share m_textarr, m_paint, m_realwidth and m_realheight, so m_textarr and m_paint must be
 * set before any layout helper runs; the result is copied into a second bitmap shifted by vertical
 * alignment.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Font16;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

public class DrawsText extends DrawsFont {
    /**
     * 1 wraps the text over lines; any other value draws it all on one line.
     */
    public int textMode;

    /**
     * When set, doDrawText sizes the result bitmap to the measured text; for width, buildBitmap
     * first widens the box to MAXPERMITFONTSIZE so lines wrap there.
     */
    public boolean autoWidth;
    public boolean autoHeight;

    public int maxContentSize = 0;
    /**
     * 0 means no limit; otherwise multi-line drawing stops after this many lines, and justifySize
     * shrinks the font toward it.
     */
    public int maxLineNum = 0;

    public boolean chkAdjust = false;
    public int lineSpaceMode = 0; //多倍行距、固定值、获取行间距
    public float lineSpace = 0; //行间距
    public float sectionSpace = 0; //段间距 *scale
    public int vertAlignMode = 0;
    private final static int MAXPERMITFONTSIZE = 1600;
    private final static int MINPERMITFONTSIZE = 10;
    private final static int MAXPERMITLINENUM = 1000;

    public float mInvCompatScaling;
    public boolean mHasCompatScaling;
    public long mNativePaint;
    public int mBidiFlags = BIDI_DEFAULT_LTR;
    public static final int BIDI_DEFAULT_LTR = 2;

    /**
     * One line's layout: x start, spacing after each character, width, horizontal scale
     * (single-line only), characters consumed including a closing '\n', and whether such a '\n'
     * ended it.
     */
    class LineInfo {
        float startpos, gapChar, linewidth;
        float fontScale;
        int charnum;
        boolean hardline = false;
    }

    private char[] m_textarr;
    private float m_realwidth, m_realheight;
    private TextPaint m_paint;

    public float getRealWidth() {
        return m_realwidth;
    }

    public float getRealHeight() {
        return m_realheight;
    }

    public DrawsText(float height, float width, int rotation, String text) {
        super(height, width, rotation);
        this.data = text;
    }

    /**
     * The scratch bitmap keeps the size passed in; auto width and height change only the layout
     * width and the result bitmap made at the end.
     */
    private Bitmap doDrawText(int bmpWidth, int bmpHeight, float fz) {
        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        m_paint = new TextPaint();
        setFont(m_paint);
        int startpos = 0;
        float cellSpaceReal = Dimension.mm2px(this.cellSpace * scale);
        float sectionSpaceReal = Dimension.mm2px(this.sectionSpace * scale);
        int linecount;
        if (this.chkAdjust) {
            fz = justifySize(bmpWidth, bmpHeight, fz, cellSpaceReal);
        } else {
            calcTextSize(bmpWidth, fz, cellSpaceReal);
        }
        if (this.autoHeight) {
            bmpHeight = (int) Math.ceil(m_realheight);
        }
        if (this.autoWidth) {
            bmpWidth = (int) Math.ceil(m_realwidth);
        }

        m_paint.setTextSize(fz);
        m_paint.setColor(Color.BLACK);
        float singleheight = calcTextHeight(m_paint);
        int rowSpace = calcRowSpace(singleheight, this.lineSpaceMode, this.lineSpace);
        float baseSpace = 0;
        float basePOS = m_paint.getFontMetrics().top;
        // FontMetrics ascent is negative, so this is the baseline's distance below the top of a
        // line; each row is drawn at its top plus this.
        float ascent = -m_paint.getFontMetrics().ascent;
        if (this.textMode == 1) {
            linecount = 0;
            // Each pass draws one wrapped line; charnum is always at least 1, so startpos always
            // advances and the loop ends.
            for (startpos = 0; startpos < m_textarr.length; ) {
                LineInfo info = getOneLineData(startpos, bmpWidth, cellSpaceReal, this.horzAlignMode);
                float startx = info.startpos;
                float gapChar = info.gapChar;
                int i = info.charnum;
                for (int k = 0; k < i; k++) {
                    float posy = baseSpace + ascent;
                    char ch = m_textarr[startpos + k];
                    // A '\n' ending the line is counted in charnum but not drawn.
                    if (ch == '\n') {
                        continue;
                    }
                    // Below this size glyphs come from Font16 bitmaps and advance a fixed 8 px for
                    // codes under 0x80, 16 px otherwise, plus the gap; the single-line branch uses
                    // 18 as its threshold.
                    if (fz < 17) {
                        Font16 font = new Font16();
                        Bitmap btmp = font.drawStringLine(String.valueOf(ch));
                        canvas.drawBitmap(btmp, startx, posy, m_paint);
                        startx += (ch < 0x80 ? 8 : 16) + info.gapChar;
                    } else {
                        canvas.drawText((String.valueOf(ch)), startx, posy, m_paint);
                        startx += (m_paint.measureText((String.valueOf(ch))) + gapChar);
                    }
                }
                startpos += i;
                baseSpace += singleheight + rowSpace;
                if (info.hardline) {
                    baseSpace += sectionSpaceReal;
                }
                linecount++;
                if ((this.maxLineNum > 0) && (linecount >= this.maxLineNum)) {
                    break;
                }
            }
        } else {
            // Everything goes on one line; a fontScale other than 1 scales the canvas
            // horizontally, which also scales the x positions and gaps.
            LineInfo info = getSingleLineData(m_textarr, 0, bmpWidth, cellSpaceReal, this.horzAlignMode);
            float startx = info.startpos;
            if (info.fontScale != 1.0f) {
                canvas.save();
                canvas.scale(info.fontScale, 1.0f);
            }
            float posy = baseSpace + ascent;
            for (int k = 0; k < info.charnum; k++) {
                char ch = m_textarr[k];
                if (ch == '\n') {
                    continue;
                }
                if (fz < 18) {
                    Font16 font = new Font16();
                    Bitmap btmp = font.drawStringLine(String.valueOf(ch));
                    canvas.drawBitmap(btmp, startx, posy, m_paint);
                    startx += (ch < 0x80 ? 8 : 16) + info.gapChar;
                } else {
                    canvas.drawText((String.valueOf(m_textarr[k])), startx, posy, m_paint);
                    startx += m_paint.measureText((String.valueOf(m_textarr[k]))) + info.gapChar;
                }
            }
            if (info.fontScale != 1.0f) {
                canvas.restore();
            }
            baseSpace += singleheight + rowSpace;
        }
        // Drops the row gap after the last line. Example: box 100 px high, content 60 becomes 61,
        // so centering offsets by 19.5 and bottom alignment by 39; content of 120 is clamped to
        // 100 with offset 0.
        float m_contentheight = baseSpace - rowSpace;
        int POS_ADJUST = 1;
        Paint shaderPaint = new Paint();
        shaderPaint.setColor(Color.BLACK);
        if (m_contentheight < bmpHeight) {
            m_contentheight += POS_ADJUST;
        } else {
            m_contentheight = bmpHeight;
        }
        float offset_y;

        // 0 aligns top, 1 centers, any other value aligns bottom.
        switch (this.vertAlignMode) {
            case 0:
                offset_y = 0;
                break;
            case 1:
                offset_y = (bmpHeight - m_contentheight) / 2;
                break;
            default:
                offset_y = (bmpHeight - m_contentheight);
                break;
        }
        // Replaces the measured height with offset plus content plus 1, truncated: the centered
        // example above gives (int) 81.5 = 81.
        m_realheight = (int) (offset_y + m_contentheight + 1);
        // 得到画好Text的图片
        Bitmap resultBmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(resultBmp);
        mCanvas.drawBitmap(bmp, 0, offset_y, shaderPaint);
        return resultBmp;
    }

    /**
     * Shrinks the size 3 px at a time until the text fits both the line limit and the box height,
     * never going under MINPERMITFONTSIZE. For example, 50 tries 47, 44, and so on. The text is
     * measured at the size returned, so the auto sizes match it.
     */
    private float justifySize(float BoxWidth, float BoxHeight, float fz, float gapChar) {
        int justcount = (this.maxLineNum > 0) ? this.maxLineNum : MAXPERMITLINENUM;
        while (fz > MINPERMITFONTSIZE) {
            int linecount = calcTextSize(BoxWidth, fz, gapChar);
            if ((linecount > justcount) || ((m_realheight >= BoxHeight)))//高度不够
            {
                fz -= 3;
            } else {
                break;
            }
        }
        // When nothing fits, the loop can step below the floor or stop before testing it: from 50
        // it ends at 8, which is raised to 10.
        fz = (fz < MINPERMITFONTSIZE) ? MINPERMITFONTSIZE : fz;
        calcTextSize(BoxWidth, fz, gapChar);
        return fz;
    }

    /**
     * Wraps the whole text at pagewidth, adding a line height plus row gap per line and paragraph
     * spacing after each hard break; width is the widest line and 8 px are added to the height.
     * Empty text gives 0 lines.
     */
    private int calcTextSize(float pagewidth, float fz, float gapChar) {
        m_realheight = 0;
        m_realwidth = 0;
        m_paint.setTextSize(fz);
        float oneheight = calcTextHeight(m_paint);
        int rowSpace = calcRowSpace(oneheight, this.lineSpaceMode, this.lineSpace);
        int linecount = 0;
        for (int startpos = 0; startpos < m_textarr.length; linecount++) {
            LineInfo info = getOneLineData(startpos, pagewidth, gapChar, this.horzAlignMode);
            startpos += info.charnum;
            m_realheight += oneheight + rowSpace;
            if (info.hardline) {
                m_realheight += Dimension.mm2px(this.sectionSpace * scale);
            }
            m_realwidth = (info.linewidth > m_realwidth) ? info.linewidth : m_realwidth;
        }
        m_realheight += 8;
        return linecount;
    }

    /**
     * Greedy wrap from indexstart, always taking the first character even if too wide. Example:
     * page 100, characters 30 wide, gap 5: widths 30, 65 and 100 fit, the fourth would reach 135
     * and starts the next line.
     */
    private LineInfo getOneLineData(int indexstart, float pagewidth, float gapChar, int horzalign) {
        LineInfo info = new LineInfo();
        int i;
        float linewidth = 0;
        int chcount = 0;
        boolean enter_char = false;
        for (i = indexstart; i < m_textarr.length; i++) {
            // A '\n' is counted so the caller steps past it, but adds no width.
            if (m_textarr[i] == '\n') {
                chcount++;
                info.hardline = true;
                enter_char = true;
                break;
            }
            float chwidth = m_paint.measureText(String.valueOf(m_textarr[i]));
            if ((chcount > 0) && ((linewidth + gapChar + chwidth) > pagewidth)) {
                break;
            } else {
                linewidth = (linewidth > 0) ? linewidth + gapChar + chwidth : chwidth;
                chcount++;
            }
        }
        float startpos = 0;
        if (linewidth < pagewidth) {
            switch (horzalign) {
                case 1:
                    startpos = (pagewidth - linewidth) / 2;
                    break;
                case 2:
                    startpos = pagewidth - linewidth;
                    break;
                case 3:  //平均分布
                    // Spreads the leftover width over the gaps between drawn characters; a counted
                    // '\n' is not one of them, so it is subtracted.
                    int heleft = (enter_char == true) ? 1 : 0;
                    gapChar += (pagewidth - linewidth) / (chcount - 1 - heleft);
                    break;
                default:
                    break;
            }
        }
        info.startpos = startpos;
        info.charnum = chcount;
        info.gapChar = gapChar;
        info.linewidth = linewidth;
        info.fontScale = 1.0f;
        return info;
    }

    /**
     * Measures every character except '\n' as width plus gap, so the total includes a trailing
     * gap; charnum is the whole array length, newlines included, which the draw loop skips.
     */
    private LineInfo getSingleLineData(char[] textArr, int indexstart, int pagewidth, float gapChar, int horzalign) {
        LineInfo info = new LineInfo();
        int i;
        float linewidth = 0, remain_width = 0;
        int chcount = 0;

        // line breaks are skipped, the whole text is laid out on one line
        for (i = indexstart; i < textArr.length; i++) {
            if (textArr[i] != '\n') {
                float chwidth = m_paint.measureText(String.valueOf(textArr[i]));
                linewidth += chwidth + gapChar;
                chcount++;
            }
        }
        float startpos = 0;
        float fontscale = 1.0f;

        remain_width = (pagewidth - linewidth);
        if (linewidth < pagewidth) {
            switch (horzalign) {
                case 1:
                    startpos = remain_width / 2;
                    break;
                case 2:
                    startpos = remain_width;
                    break;
                case 3:  //平均分布
                    if (chcount > 1) {
                        gapChar += remain_width / (chcount - 1);
                    }
                    else{
                        gapChar = 0;
                    }
                    break;
                case 4://排满
                    // Sets a horizontal scale of pagewidth over width: 150 px into 200 gives about
                    // 1.33.
                    fontscale = pagewidth / linewidth;
                    break;
                default:
                    break;
            }
        }else{
            // An overflowing line is fitted only in mode 4, e.g. 250 px into 200 gives 0.8; other
            // modes start it at 0 and let it extend past the edge.
            if (horzalign == 4) {
                fontscale = pagewidth / linewidth;
            }
        }

        info.charnum = textArr.length;
        info.startpos = startpos;
        info.linewidth = linewidth;
        info.fontScale = fontscale;
        info.gapChar = gapChar;
        return info;
    }

    /**
     * Row gap under each line, truncated to whole pixels: with a 45.6 px line, mode 1 gives 22,
     * mode 2 gives 45, mode 3 converts lineSpace times scale with mm2px, any other mode gives 0.
     */
    private int calcRowSpace(float singleheight, int mode, float space) {
        int rowSpace = 0;
        switch (mode) {
            case 1:
                rowSpace = (int) (singleheight * 0.5f);
                break;
            case 2:
                rowSpace = (int) singleheight;
                break;
            case 3:
                rowSpace = Dimension.mm2px(space * scale);
                break;
            default:
                break;
        }
        return rowSpace;
    }

    private float calcTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();
        if (TextUtils.isEmpty(data)) {
            data = "";
        } else {
            if (this.maxContentSize > 0) {
                data = data.length() > this.maxContentSize ? data.substring(0, this.maxContentSize) : data;
            }
        }
        // '\r' is dropped and trailing '\n' trimmed so no blank last line is laid out.
        data = data.replaceAll("\r", "");
        while (data.endsWith("\n")) {
            data = data.substring(0, data.length() - 1);
        }
        m_textarr = data.toCharArray();
        curFZ = Dimension.mm2pxF(fontSize * scale);
        // A box height of 0 or less also turns on auto height; either auto mode lays out against a
        // 1600 px side, then trims to the measured size.
        if (autoWidth) width = MAXPERMITFONTSIZE;
        if (height <= 0) autoHeight = true;
        if (autoHeight || height <= 0) height = MAXPERMITFONTSIZE;
        originBmp = doDrawText((int) width, (int) height, curFZ);
    }

    /**
     * Pixel font size from buildBitmap; doDrawText works on its own copy, so shrinking in
     * justifySize leaves this field unchanged.
     */
    private float curFZ;
}
