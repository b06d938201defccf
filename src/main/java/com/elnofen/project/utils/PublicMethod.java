package com.elnofen.project.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 公共方法
 */
public class PublicMethod {
    private static long lastClickTime;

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
        long now = System.currentTimeMillis();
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
        try {
            if (pathOrUrl.startsWith("http")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(pathOrUrl).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            }
            return new File(pathOrUrl).exists() ? BitmapFactory.decodeFile(pathOrUrl) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 缩放到指定大小，null返回null
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        if (bm == null || newWidth <= 0 || newHeight <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * 单个文字的图（竖排用），宽为文字宽，高为行高
     */
    public static Bitmap fromText(String text, TextPaint paint, float kscale) {
        int w = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int h = Math.max(1, (int) Math.ceil(paint.descent() - paint.ascent()));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, 0, -paint.ascent(), paint);
        return bitmap;
    }


    /**
     * True for the name of a supported printer model (T10 or T20, any case, with or without a
     * suffix such as a serial number); false for other Bluetooth devices and for null.
     */
    public static boolean isDevice(String btName) {
        if (btName == null) {
            return false;
        }
        String name = btName.trim().toUpperCase();
        return name.startsWith("T10") || name.startsWith("T20");
    }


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
}
