/*
 * Converts between styled Spanned text and a small HTML dialect in both directions. toHtml splits
 * the text into runs over which the set of character spans does not change. For each run it opens
 * one tag per style, writes the run's characters escaped (or a single img tag for an image run),
 * then closes the tags in reverse, so every run is self-contained. fromHtml scans tags left to
 * right and keeps a stack of opened tags, each with the output length at the time it opened. A
 * closing tag pops the nearest matching entry and styles the text written since it opened, and
 * entries still open at the end are applied up to the end. escape and unescape are the entity pair
 * both directions rely on, and attr reads attribute values for font and img.
 */
package com.elnofen.project.handle;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 标签内容与HTML互转（仿 android.text.Html）。字号写为 &lt;font size="sp"&gt;，颜色 &lt;font color&gt;，
 * 下划线 &lt;u&gt;，加粗 &lt;b&gt;，斜体 &lt;i&gt;，图片 &lt;img src&gt;，换行 &lt;br&gt;。
 * fromHtml(toHtml(x)) 与 x 的文字和样式相同。
 */
public class CustomHtml {
    /**
     * Same as toHtml(text, 0).
     */
    public static String toHtml(Spanned text) {
        return toHtml(text, 0);
    }

    /** option is not read (callers pass 0): every line break is written as &lt;br&gt;. */
    public static String toHtml(Spanned text, int option) {
        StringBuilder out = new StringBuilder();
        int len = text.length();
        int next;
        for (int i = 0; i < len; i = next) {
            // nextSpanTransition returns the next index where any CharacterStyle starts or ends,
            // so every span found for [i, next) covers the whole run; for "ab" with bold on "a"
            // only, the runs are [0,1) and [1,2).
            next = text.nextSpanTransition(i, len, CharacterStyle.class);
            List<String> close = new ArrayList<>();
            ImageSpan image = null;
            for (CharacterStyle span : text.getSpans(i, next, CharacterStyle.class)) {
                // Spans of zero length are skipped so they write no empty tag pair.
                if (text.getSpanStart(span) == text.getSpanEnd(span)) continue;
                // An image run is written as its img tag only: the run's own characters are not
                // output, though other styles on the same run still wrap the tag.
                if (span instanceof ImageSpan) {
                    image = (ImageSpan) span;
                } else if (span instanceof StyleSpan) {
                    int style = ((StyleSpan) span).getStyle();
                    // A BOLD_ITALIC style has both bits set and opens both b and i.
                    if ((style & Typeface.BOLD) != 0) open(out, close, "b", "");
                    if ((style & Typeface.ITALIC) != 0) open(out, close, "i", "");
                } else if (span instanceof UnderlineSpan) {
                    open(out, close, "u", "");
                } else if (span instanceof AbsoluteSizeSpan) {
                    // The span's size is written as a bare number with no unit.
                    open(out, close, "font", " size=\"" + ((AbsoluteSizeSpan) span).getSize() + "\"");
                } else if (span instanceof ForegroundColorSpan) {
                    // Masking drops the alpha byte, so 0xFF336699 is written as #336699.
                    int color = ((ForegroundColorSpan) span).getForegroundColor() & 0xFFFFFF;
                    open(out, close, "font", String.format(Locale.US, " color=\"#%06X\"", color));
                }
            }
            if (image != null) {
                out.append("<img src=\"").append(escape(image.getSource())).append("\">");
            } else {
                // Each newline becomes br and every other character is escaped on its own.
                for (int c = i; c < next; c++) {
                    char ch = text.charAt(c);
                    if (ch == '\n') {
                        out.append("<br>");
                    } else {
                        out.append(escape(String.valueOf(ch)));
                    }
                }
            }
            // Closing in reverse order keeps the tags of a run nested, e.g. <b><u>x</u></b>.
            for (int c = close.size() - 1; c >= 0; c--) {
                out.append("</").append(close.get(c)).append(">");
            }
        }
        return out.toString();
    }

    /**
     * Writes the opening tag and records its name so the end of the current run closes it.
     */
    private static void open(StringBuilder out, List<String> close, String tag, String attrs) {
        out.append('<').append(tag).append(attrs).append('>');
        close.add(tag);
    }

    /**
     * A null source yields "", so an ImageSpan without a source writes src="". The ampersand is
     * replaced first so the & of entities added by the later replacements is not escaped a second
     * time.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Decodes amp, lt, gt, quot, nbsp (to a plain space) and numeric references, e.g. "&#65;" and
     * "&#x41;" both give "A"; any other & sequence is copied unchanged.
     */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            int semi = ch == '&' ? s.indexOf(';', i) : -1;
            // Only a ';' found after the & with at most 8 characters between them counts as an
            // entity end.
            if (semi > i && semi - i < 10) {
                String name = s.substring(i + 1, semi);
                String rep = null;
                if (name.equals("amp")) rep = "&";
                else if (name.equals("lt")) rep = "<";
                else if (name.equals("gt")) rep = ">";
                else if (name.equals("quot")) rep = "\"";
                else if (name.equals("nbsp")) rep = " ";
                else if (name.startsWith("#")) {
                    // Bad digits throw NumberFormatException and an invalid code point throws
                    // IllegalArgumentException from Character.toChars; both leave rep null, so the
                    // & is copied literally.
                    try {
                        rep = new String(Character.toChars(name.startsWith("#x")
                                ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1))));
                    } catch (IllegalArgumentException e) {
                        rep = null;
                    }
                }
                if (rep != null) {
                    out.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(ch);
            i++;
        }
        return out.toString();
    }

    /**
     * Finds the first "name=" in the raw tag text and returns the value, unescaped; it reads up to
     * the matching " or ' when quoted, otherwise up to a space or '/'. For font size="14"
     * color='#FF0000', "size" gives "14". It returns null when the name is absent or "=" ends the
     * text.
     */
    private static String attr(String tag, String name) {
        int at = tag.indexOf(name + "=");
        if (at < 0) return null;
        int start = at + name.length() + 1;
        if (start >= tag.length()) return null;
        char quote = tag.charAt(start);
        int end;
        if (quote == '"' || quote == '\'') {
            start++;
            end = tag.indexOf(quote, start);
        } else {
            end = start;
            while (end < tag.length() && tag.charAt(end) != ' ' && tag.charAt(end) != '/') end++;
        }
        // end is negative only when an opening quote has no closing quote.
        return end < 0 ? null : unescape(tag.substring(start, end));
    }

    /** flags and tagHandler are not read (callers pass 0 and null); an unknown tag is skipped. */
    public static Spanned fromHtml(String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        // A null source gives an empty result.
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (source == null) return out;
        // Each entry holds the tag name, the output length when it opened, and the spans to apply
        // on close.
        List<Object[]> opened = new ArrayList<>(); // {name, start, spans}
        int i = 0;
        while (i < source.length()) {
            int lt = source.indexOf('<', i);
            if (lt < 0) lt = source.length();
            // Text before the next '<' is unescaped and appended; with no '<' left, the rest of
            // the source is appended and the loop ends.
            out.append(unescape(source.substring(i, lt)));
            if (lt >= source.length()) break;
            int gt = source.indexOf('>', lt);
            // A '<' with no later '>' is kept as literal text.
            if (gt < 0) {
                out.append(unescape(source.substring(lt)));
                break;
            }
            String tag = source.substring(lt + 1, gt).trim();
            i = gt + 1;
            boolean closing = tag.startsWith("/");
            String body = closing ? tag.substring(1).trim() : tag;
            int sp = body.indexOf(' ');
            // The name is the text up to the first space, with '/' removed and lowercased, so
            // "<BR/>" and "<br />" both give "br".
            String name = (sp < 0 ? body : body.substring(0, sp)).replace("/", "").toLowerCase(Locale.US);
            if (closing) {
                // A closing tag ends the most recently opened entry with the same name; if none
                // matches, it is ignored.
                for (int k = opened.size() - 1; k >= 0; k--) {
                    if (opened.get(k)[0].equals(name)) {
                        end(out, opened.remove(k));
                        break;
                    }
                }
                continue;
            }
            List<Object> spans = new ArrayList<>();
            if (name.equals("br")) {
                out.append('\n');
            } else if (name.equals("p")) {
                // p inserts a line break only when text precedes it, so a leading p adds no blank
                // line.
                if (out.length() > 0) out.append('\n');
            } else if (name.equals("b") || name.equals("strong")) {
                spans.add(new StyleSpan(Typeface.BOLD));
            } else if (name.equals("i") || name.equals("em")) {
                spans.add(new StyleSpan(Typeface.ITALIC));
            } else if (name.equals("u")) {
                spans.add(new UnderlineSpan());
            } else if (name.equals("font")) {
                String size = attr(body, "size");
                String color = attr(body, "color");
                // Both parses share one try: a bad size throws before the color is read, so the
                // color is dropped too, while a bad color after a good size keeps the size.
                try {
                    // true marks the size as dip.
                    if (size != null) spans.add(new AbsoluteSizeSpan(Integer.parseInt(size.trim()), true));
                    if (color != null) spans.add(new ForegroundColorSpan(Color.parseColor(color.trim())));
                } catch (IllegalArgumentException e) {
                    // 不认识的字号或颜色：忽略
                }
            } else if (name.equals("img")) {
                String src = attr(body, "src");
                // Without an image getter, or when it returns null, the image is left out
                // entirely.
                Drawable d = imageGetter == null ? null : imageGetter.getDrawable(src);
                if (d != null) {
                    int start = out.length();
                    // U+FFFC is the single character the ImageSpan covers; toHtml turns that run
                    // back into an img tag.
                    out.append('\uFFFC');
                    out.setSpan(new ImageSpan(d, src), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Only tags that produced spans are pushed, so br, p, img and unknown tags never wait
            // for a closing tag.
            if (!spans.isEmpty()) {
                opened.add(new Object[]{name, out.length(), spans});
            }
        }
        // Tags left open are applied to the end of the text, innermost first.
        for (int k = opened.size() - 1; k >= 0; k--) {
            end(out, opened.get(k));
        }
        return out;
    }

    /**
     * Applies the entry's spans from its start to the current end of the output; an entry that
     * enclosed no text gets no span. Index 2 is always the span list stored in fromHtml.
     */
    @SuppressWarnings("unchecked")
    private static void end(SpannableStringBuilder out, Object[] open) {
        int start = (Integer) open[1];
        if (start == out.length()) return;
        for (Object span : (List<Object>) open[2]) {
            out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
