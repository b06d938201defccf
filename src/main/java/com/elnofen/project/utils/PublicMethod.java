package com.elnofen.project.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextPaint;

import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;

/**
 * Static helpers used across the app.
 */
public class PublicMethod {

    public static class NetUtil {
        public static final int NETWORK_NONE = 1;
        public static final int NETWORK_WIFI = 2;
        public static final int NETWORK_MOBILE = 3;

        /** The network state: 1 none, 2 Wi-Fi, 3 any other connection. */
        public static int getNetWorkStart(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            }
            return NETWORK_MOBILE;
        }
    }

    private static Typeface printTypeface;

    /**
     * The asset font that the text dialogs show, so that what is printed looks as it was typed.
     */
    private static Typeface printTypeface() {
        if (printTypeface == null) {
            printTypeface = Typeface.createFromAsset(KMApplication.getApplication().getAssets(), "fonts/DroidSansFallbackFull.ttf");
        }
        return printTypeface;
    }

    private static TextPaint printPaint(float textSize) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(printTypeface());
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        return paint;
    }

    /**
     * Height in pixels of the bitmap fromText makes for this text: one line of the paint.
     * kscale is the caller's layout scale, which the paint's text size already carries.
     */
    public static float calcHeight(String text, Paint paint, float kscale) {
        return (float) Math.max(1, Math.ceil(paint.descent() - paint.ascent()));
    }

    /**
     * Width in pixels of the bitmap fromText makes for this text.
     */
    public static float calcHeight2(String text, Paint paint, float kscale) {
        return (float) Math.max(1, Math.ceil(paint.measureText(text)));
    }

    /**
     * The text drawn with the paint on a transparent bitmap of calcHeight2 x calcHeight pixels.
     */
    public static Bitmap fromText(String text, Paint paint, float kscale) {
        int w = (int) calcHeight2(text, paint, kscale);
        int h = (int) calcHeight(text, paint, kscale);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -paint.ascent(), paint);
        return bitmap;
    }

    /**
     * One line of black text on white (the banner strip), textSize pixels high.
     */
    public static Bitmap fromTexts(float textSize, String text) {
        TextPaint paint = printPaint(textSize);
        int w = (int) calcHeight2(text, paint, 1f);
        int h = (int) calcHeight(text, paint, 1f);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, 0, -paint.ascent(), paint);
        return bitmap;
    }

    /**
     * The text laid out over a strip whose cross size is labelHeight mm (8 dots per mm), in `lines`
     * rows of about equal length; the text size shrinks from textSize until the rows fit.
     * Horizontal: rows stacked over the label height, the strip running to the right (the caller
     * turns it to print). Vertical: upright characters stacked downwards in `lines` columns across
     * the label height, first column on the left, the strip running down.
     */
    public static Bitmap fromTextFile(float textSize, String text, int labelHeight, boolean vertical, int lines) {
        int rows = Math.max(1, lines);
        int cross = Math.max(1, Dimension.mm2px(labelHeight));
        String flat = text.replace('\n', ' ').replace('\r', ' ');
        int[] cps = new int[flat.codePointCount(0, flat.length())];
        for (int i = 0, at = 0; i < cps.length; i++) {
            cps[i] = flat.codePointAt(at);
            at += Character.charCount(cps[i]);
        }
        int per = Math.max(1, (cps.length + rows - 1) / rows);
        String[] parts = new String[rows];
        for (int i = 0; i < rows; i++) {
            int start = Math.min(cps.length, i * per);
            parts[i] = new String(cps, start, Math.min(cps.length, start + per) - start);
        }
        float share = (float) cross / rows;
        TextPaint paint = printPaint(textSize);
        float size = paint.descent() - paint.ascent();
        if (vertical) {
            size = Math.max(size, paint.measureText("国"));
        }
        if (size > share) {
            paint.setTextSize(textSize * share / size);
        }
        float lineH = paint.descent() - paint.ascent();
        Bitmap bitmap;
        if (!vertical) {
            float width = 1;
            for (String part : parts) {
                width = Math.max(width, paint.measureText(part));
            }
            bitmap = Bitmap.createBitmap((int) Math.ceil(width), cross, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (int i = 0; i < rows; i++) {
                canvas.drawText(parts[i], 0, i * share + (share - lineH) / 2 - paint.ascent(), paint);
            }
        } else {
            int length = (int) Math.ceil(Math.max(1, parts[0].codePointCount(0, parts[0].length()) * lineH));
            bitmap = Bitmap.createBitmap(cross, length, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (int i = 0; i < rows; i++) {
                int count = parts[i].codePointCount(0, parts[i].length());
                for (int k = 0, at = 0; k < count; k++) {
                    String ch = new String(Character.toChars(parts[i].codePointAt(at)));
                    at += ch.length();
                    float x = i * share + (share - paint.measureText(ch)) / 2;
                    canvas.drawText(ch, x, k * lineH - paint.ascent(), paint);
                }
            }
        }
        return bitmap;
    }

    /**
     * The MD5 of the file's bytes as a number in the given radix (16: hex without leading zeros),
     * null when the file can't be read.
     */
    public static String getFileMD5s(File file, int radix) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return new BigInteger(1, digest.digest()).toString(radix);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when btName is the Bluetooth name of a printer model the library drives.
     */
    public static boolean isDevice(String btName) {
        return SupportedPrinters.isPrinter(SupportedPrinters.typeOf(btName));
    }
}
