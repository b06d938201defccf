/*
 * Applies size, bold and underline spans to the selected range of the editor's own text, or to all
 * of it when nothing is selected, and inserts image spans. The three style setters all go through
 * applySpan. It clears the spans of one kind inside the range, keeps any parts that reach past
 * either edge as copies made by copy, and then adds the new span when one is given.
 */
package com.elnofen.project.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.elnofen.project.bean.RichImageSpan;

/**
 * 标签编辑框：字号、加粗、下划线作用于选中的文字（未选中时作用于全部文字），可插入图片
 */
public class RichEditText extends EditText {

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 字号（sp）
     */
    public void setFontSize(int size) {
        applySpan(AbsoluteSizeSpan.class, new AbsoluteSizeSpan(size, true));
    }

    public void setBold(boolean bold) {
        // A null span makes applySpan only strip bold in the range, so setBold(false) unbolds
        // without adding anything.
        applySpan(StyleSpan.class, bold ? new StyleSpan(Typeface.BOLD) : null);
    }

    public void setUnderline(boolean underline) {
        applySpan(UnderlineSpan.class, underline ? new UnderlineSpan() : null);
    }

    /**
     * 在index处插入图片，source为图片来源（存入HTML的src）
     */
    public void setImg(Bitmap bitmap, String source, int index) {
        Editable text = getEditableText();
        // The index is clamped to 0..length, so -3 inserts at the start and 99 in a 5-character
        // text inserts at 5.
        index = Math.max(0, Math.min(index, text.length()));
        // The image span needs one placeholder character to cover, and the cursor then moves past
        // it.
        text.insert(index, "\uFFFC");
        text.setSpan(new RichImageSpan(getContext(), bitmap, Uri.parse(source == null ? "" : source)),
                index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(index + 1);
    }

    /**
     * 去掉范围内该类的样式（范围外的部分保留），再加上新样式（可为null）
     */
    private <T> void applySpan(Class<T> kind, Object span) {
        Editable text = getEditableText();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }
        // An empty or missing selection widens the range to the whole text.
        if (start < 0 || start == end) {
            start = 0;
            end = text.length();
        }
        for (T old : text.getSpans(start, end, kind)) {
            // Only bold StyleSpans are touched, so other styles in the range survive.
            if (kind == StyleSpan.class && ((StyleSpan) old).getStyle() != Typeface.BOLD) {
                continue;
            }
            int s = text.getSpanStart(old);
            int e = text.getSpanEnd(old);
            if (s > end || e < start) {
                continue;
            }
            text.removeSpan(old);
            // A bold span over 0..10 with 3..6 selected and setBold(false) is removed and re-added
            // as 0..3 and 6..10. The kept pieces are exclusive at both ends.
            if (s < start) {
                text.setSpan(copy(old), s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (e > end) {
                text.setSpan(copy(old), end, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (span != null) {
            // The new span is inclusive at both ends, so text typed at either edge picks up the
            // style.
            text.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    private static Object copy(Object span) {
        if (span instanceof AbsoluteSizeSpan) {
            AbsoluteSizeSpan a = (AbsoluteSizeSpan) span;
            return new AbsoluteSizeSpan(a.getSize(), a.getDip());
        }
        if (span instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        }
        // This is reached only for UnderlineSpan, since applySpan is called with just these three
        // kinds.
        return new UnderlineSpan();
    }
}
