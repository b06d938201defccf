package com.elnofen.project.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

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
    public static float calcWidth(String text, Paint paint, float kscale) {
        return (float) Math.max(1, Math.ceil(paint.measureText(text)));
    }

    /**
     * The text drawn with the paint on a transparent bitmap of calcWidth x calcHeight pixels.
     */
    public static Bitmap fromText(String text, Paint paint, float kscale) {
        int w = (int) calcWidth(text, paint, kscale);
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
        int w = (int) calcWidth(text, paint, 1f);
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

    private static long lastClickTime = -1000;

    /**
     * 触摸点不在当前输入框内时返回true（应隐藏键盘）
     */
    public static boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 应用版本号（versionCode）
     */
    public static String packageCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * 防连击：距上次允许的点击超过1秒才返回true
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= 1000) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /**
     * 标签界面截图
     */
    public static Bitmap createBitmap(View view, Context context) {
        return getViewBp(view);
    }

    public static Bitmap getViewBp(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 日期格式，i = 0..9
     */
    public static String getTimesFormat(String year, String month, String day, int i) {
        switch (i) {
            case 0:
                return year + "-" + month + "-" + day;
            case 1:
                return year + "/" + month + "/" + day;
            case 2:
                return year + "." + month + "." + day;
            case 3:
                return year + "年" + month + "月" + day + "日";
            case 4:
                return year + month + day;
            case 5:
                return month + "-" + day;
            case 6:
                return month + "/" + day;
            case 7:
                return month + "月" + day + "日";
            case 8:
                return day + "/" + month + "/" + year;
            default:
                return month + "/" + day + "/" + year;
        }
    }

    /**
     * 本地路径或网址的图片，失败返回null
     */
    public static Bitmap getBitMBitmap(String pathOrUrl) {
        if (TextUtils.isEmpty(pathOrUrl)) {
            return null;
        }
        return pathOrUrl.startsWith("http") ? TemplateDialog.returnBitMap(pathOrUrl) : KMBitmap.loadBmpFromFile(pathOrUrl);
    }

    /**
     * 缩放到指定大小，null返回null
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        if (bm == null || newWidth <= 0 || newHeight <= 0) {
            return null;
        }
        return KMBitmap.toScale(bm, newWidth, newHeight, bm.getConfig());
    }

    /**
     * True when btName is the Bluetooth name of a printer model the library drives.
     */
    public static boolean isDevice(String btName) {
        return SupportedPrinters.isPrinter(SupportedPrinters.typeOf(btName));
    }

    /**
     * 旋转图片（度，顺时针），null返回null
     */
    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        return Utils.bmpRotate(bitmap, (int) degrees);
    }
}
