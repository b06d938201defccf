/*
 * Static helpers that load Android bitmaps from resources, files or a URL, write them out as image
 * files, and derive new bitmaps by scaling, widening or cropping, changing pixel format, rotating,
 * and per-pixel filters such as grayscale, inversion, thresholding, edge strength, error-diffusion
 * dithering and trimming of blank borders. The geometry and format helpers (toScale, toClip,
 * toConfig, toRotate) can hand back the very same Bitmap when no change is needed, so callers must
 * compare references before recycling the input, as toRotateConfig does. Failures are mostly
 * caught, printed or logged, and turned into a null or false result rather than thrown. The pixel
 * filters never modify their input; each writes into a freshly created bitmap.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KMBitmap {
    /**
     * Converts a packed color to a 0..255 gray level; a fully transparent pixel counts as white
     * (255) whatever its RGB bits, so see-through areas read as light rather than as their hidden
     * color.
     */
    public static int toGray(int rgb) {
        if (Color.alpha(rgb) == 0)
            return 255;
        return toGray(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }


    /**
     * Decodes a resource id through the application's Resources; a failed decode or any exception
     * gives null, so callers must check the result.
     */
    public static Bitmap loadBmp(int id) {
        try {
            return BitmapFactory.decodeResource(KMApplication.getApplication().getResources(), id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as PNG to name relative to the external storage root, replacing any
     * existing file; errors are only printed, so the caller cannot tell whether the write
     * succeeded.
     */
    public static void saveBitmap(Bitmap bitmap, String name) {
        String strFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name;
        File fileImage = new File(strFilePath);
        if (fileImage.exists()) {
            fileImage.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(fileImage);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Log.i("KMPrintProcess", "保存成功");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches to maxWidth x maxHeight in the given config, not preserving aspect unless
     * maxHeight is negative. maxWidth <= 0 keeps the original width, maxHeight 0 keeps the
     * original height, and a negative maxHeight follows the width ratio: 400x300 with maxWidth 200
     * and maxHeight -1 gives ratio 0.5 and a 200x150 result. Null input or out of memory gives
     * null.
     */
    public static final Bitmap toScale(Bitmap bitmap, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = 1.0f;
        if (maxWidth <= 0) {
            maxWidth = width;
        } else {
            ratio = ((float) maxWidth) / width;
        }
        // With maxWidth <= 0 the ratio stays 1.0, so a negative maxHeight then keeps the original
        // height.
        if (maxHeight < 0) {
            maxHeight = (int) (ratio * height);
        } else if (maxHeight == 0) {
            maxHeight = height;
        }
        // No size or format change returns the input itself, not a copy, so recycling the result
        // also recycles the source.
        if ((maxWidth == width) && (maxHeight == height) && (bitmap.getConfig() == config))
            return bitmap;
        Bitmap rtnBmp = null;
        try {
            rtnBmp = Bitmap.createBitmap(maxWidth, maxHeight, config);
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, maxWidth, maxHeight);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setDither(false);
            // Filtering smooths the image when drawBitmap scales src into dst.
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(rtnBmp);
            canvas.drawBitmap(bitmap, src, dst, paint);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            return null;
        }
        return rtnBmp;
    }

    /**
     * Changes only the width to maxWidth, keeping height and config: a narrower target crops the
     * source, a wider one places it inside margins. clipMode 0 centers, 1 aligns to the left edge,
     * any other value aligns to the right edge. maxWidth <= 0 or equal to the current width
     * returns the input itself.
     */
    public static final Bitmap toClip(Bitmap bitmap, int maxWidth, int clipMode) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((maxWidth <= 0) || (maxWidth == width))
            return bitmap;

        Bitmap.Config config = bitmap.getConfig();
        Bitmap rtnBmp = null;
        try {
            rtnBmp = Bitmap.createBitmap(maxWidth, height, config);
            Rect dst;
            Rect src;
            if (maxWidth < width) {    //clip
                // Cropping 500 wide to 300: deltaWidth 200, so mode 0 takes source columns
                // 100..400, mode 1 columns 0..300, other modes 200..500.
                int deltaWidth = width - maxWidth;
                switch (clipMode) {
                    case 0:
                        src = new Rect(deltaWidth / 2, 0, maxWidth + (deltaWidth / 2), height);
                        break;
                    case 1:
                        src = new Rect(0, 0, maxWidth, height);
                        break;
                    default:
                        src = new Rect(deltaWidth, 0, maxWidth + deltaWidth, height);
                }
                dst = new Rect(0, 0, maxWidth, height);
            } else {
                // Widening 300 to 500: mode 0 draws into columns 100..400; columns outside dst are
                // never drawn and keep the new bitmap's initial pixels.
                int deltaWidth = maxWidth - width;
                switch (clipMode) {
                    case 0:
                        dst = new Rect(deltaWidth / 2, 0, width + (deltaWidth / 2), height);
                        break;
                    case 1:
                        dst = new Rect(0, 0, width, height);
                        break;
                    default:
                        dst = new Rect(deltaWidth, 0, width + deltaWidth, height);
                }
                src = new Rect(0, 0, width, height);
            }
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(rtnBmp);
            canvas.drawBitmap(bitmap, src, dst, paint);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            return null;
        }
        return rtnBmp;
    }

    /**
     * Redraws into a new bitmap of the same size with the requested config; returns the input
     * itself when its config already matches, and null on null input or out of memory.
     */
    public static Bitmap toConfig(Bitmap bitmap, Bitmap.Config config) {
        if (bitmap == null)
            return null;
        if (bitmap.getConfig() == config) {
            return bitmap;
        }

        Bitmap rtnBmp = null;
        try {
            rtnBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(rtnBmp);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            return null;
        }
        return rtnBmp;
    }

    /**
     * Rotates by the direction's angle around the center; Bitmap.createBitmap sizes the result to
     * the rotated bounds, so 90 and 270 swap width and height, and for Direction_0 the platform
     * may return the source object itself.
     */
    public static Bitmap toRotate(Bitmap bitmap, KMBitmap.Direction direction) {
        if (bitmap == null)
            return null;
        Bitmap rtnBmp = null;
        Matrix m = new Matrix();
        m.setRotate(direction.getvalue(),
                ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);
        try {
            rtnBmp = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            return null;
        }
        return rtnBmp;
    }

    /**
     * Either step may return its input unchanged, so the intermediate is recycled only when it is
     * neither the caller's source nor the returned bitmap; a failure in either step gives null.
     */
    public static Bitmap toRotateConfig(Bitmap src, KMBitmap.Direction direction, Bitmap.Config config) {
        Bitmap bm = toRotate(src, direction);
        Bitmap rtnBmp = toConfig(bm, config);
        if ((bm != null) && (bm != src) && (bm != rtnBmp)) {
            bm.recycle();
        }
        return rtnBmp;
    }


    /**
     * An OutOfMemoryError retries with inSampleSize 1, 2, 3 and so on, each decoding a smaller
     * image, while any other exception is logged and gives null; an empty or null path returns
     * null at once. The decoder rounds a sample size down to a power of two, so 3 decodes like 2.
     */
    public static Bitmap loadBmpFromFile(String bmpFullFileName) {
        if (TextUtils.isEmpty(bmpFullFileName))
            return null;
        int zoomRatio = 1;
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Scratch buffer handed to the decoder for its own working storage.
        op.inTempStorage = new byte[4 * 1024];
        // on out-of-memory retry with a larger sample size
        while (true) {
            try {
                op.inSampleSize = zoomRatio;
                return BitmapFactory
                        .decodeFile(bmpFullFileName, op);
            } catch (Exception e) {
                Clog.v("装入图片(" + bmpFullFileName + "):" + e.getMessage());
                return null;
            } catch (OutOfMemoryError e) {
                zoomRatio++;
            }
        }
    }

    /**
     * Saves as PNG to savePath plus ".png" and returns compress's result; a null bitmap, empty
     * path or any exception gives false.
     */
    public static boolean savePng(Bitmap bitmap, String savePath) {
        if ((bitmap == null) || (TextUtils.isEmpty(savePath)))
            return false;

        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        try {
            String extendName = "";
            // extendName is always empty here, so ".png" is always appended and the checks below
            // keep PNG: pass savePath without an extension, or "a.png" becomes "a.png.png".
            if (TextUtils.isEmpty(extendName)) {
                savePath += ".png";
            }
            if (extendName.equalsIgnoreCase(".jpg") || extendName.equalsIgnoreCase(".jpeg"))
                compressFormat = Bitmap.CompressFormat.JPEG;
            else if (extendName.equalsIgnoreCase(".png"))
                compressFormat = Bitmap.CompressFormat.PNG;
            else if (extendName.equalsIgnoreCase(".webp"))
                compressFormat = Bitmap.CompressFormat.WEBP;
            FileOutputStream outputStream = new FileOutputStream(new File(savePath));
            boolean saved = bitmap.compress(compressFormat, 95, outputStream);
            outputStream.close();
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 图像二值化
     */
    public static Bitmap toBlackWhiteBmp(Bitmap Bmp, int threshold) {
        // Luminance 0.299 R + 0.587 G + 0.114 B at or above threshold becomes opaque white, below
        // it opaque black, ignoring source alpha. With threshold 128, pure red gives 76 and turns
        // black, pure yellow gives 225 and turns white. Null or empty input gives null.
        if ((Bmp == null) || (Bmp.getHeight() <= 0) || (Bmp.getWidth() <= 0))
            return null;
        int height = Bmp.getHeight();     //获取位图的宽和高
        int width = Bmp.getWidth();
        int color;
        int red;
        int green;
        int blue;
        Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                color = Bmp.getPixel(j, i);                //获得Bitmap 图片中每一个点的color颜色值
                red = Color.red(color);
                green = Color.green(color);
                blue = Color.blue(color);
                int gray = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
                if (gray >= threshold)
                    dstBitmap.setPixel(j, i, 0xFFFFFFFF);  //设置白色点
                else
                    dstBitmap.setPixel(j, i, 0xFF000000);  //设置黑色点

            }
        }
        return dstBitmap;
    }

    /**
     * Uses the same luminance weights as toBlackWhiteBmp and writes an opaque gray, so source
     * transparency is lost; (200, 100, 50) gives 59.8 + 58.7 + 5.7 = 124.2, stored as 124.
     */
    public static Bitmap toGrayBmp(Bitmap Bmp) {
        if ((Bmp == null) || (Bmp.getHeight() <= 0) || (Bmp.getWidth() <= 0))
            return null;
        int height = Bmp.getHeight();     //获取位图的宽和高
        int width = Bmp.getWidth();
        int color;
        int red;
        int green;
        int blue;
        Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                color = Bmp.getPixel(j, i);                //获得Bitmap 图片中每一个点的color颜色值
                red = Color.red(color);
                green = Color.green(color);
                blue = Color.blue(color);
                int gray = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
                color = Color.rgb(gray, gray, gray);
                dstBitmap.setPixel(j, i, color);
            }
        }
        return dstBitmap;
    }

    /**
     * Inverts each RGB channel as 255 minus its value while keeping alpha, so (10, 200, 255)
     * becomes (245, 55, 0) with the same transparency.
     */
    public static Bitmap toReverseBmp(Bitmap Bmp) {
        if ((Bmp == null) || (Bmp.getHeight() <= 0) || (Bmp.getWidth() <= 0))
            return null;
        int height = Bmp.getHeight();     //获取位图的宽和高
        int width = Bmp.getWidth();
        int color;
        int red;
        int green;
        int blue;
        Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                color = Bmp.getPixel(j, i);                //获得Bitmap 图片中每一个点的color颜色值
                red = 255 - Color.red(color);
                green = 255 - Color.green(color);
                blue = 255 - Color.blue(color);
                color = Color.argb(Color.alpha(color), red, green, blue);
                dstBitmap.setPixel(j, i, color);
            }
        }
        return dstBitmap;
    }

    /**
     * 边缘检测强化
     */
    public static Bitmap toNeonBmp(Bitmap mBitmap) {
        // Each channel becomes twice the Euclidean size of its differences to the right-hand and
        // lower neighbour, so flat areas turn black and edges bright. Example: red 100 with right
        // neighbour 40 and lower neighbour 100 gives sqrt(60*60 + 0) * 2 = 120. The input must be
        // non-null.
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        int pixColor = 0;

        int pixR = 0;
        int pixG = 0;
        int pixB = 0;

        int newR = 0;
        int newG = 0;
        int newB = 0;

        int newColor = 0;

        int[] pixels = new int[width * height];
        int[] resultPixels = new int[width * height];
        int pos = 0;
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Loops stop one short of the last row and column because each pixel reads pos + 1 and pos
        // + width; those pixels stay 0 in resultPixels and come out black.
        for (int i = 0; i < height - 1; i++) {
            for (int j = 0; j < width - 1; j++) {
                pos = i * width + j;
                pixColor = pixels[pos];

                pixR = Color.red(pixColor);
                pixG = Color.green(pixColor);
                pixB = Color.blue(pixColor);

                int pixColorR = pixels[pos + 1];
                int pixColorU = pixels[pos + width];


                int newR1 = Color.red(pixColorR);
                int newG1 = Color.green(pixColorR);
                int newB1 = Color.blue(pixColorR);

                int newR2 = Color.red(pixColorU);
                int newG2 = Color.green(pixColorU);
                int newB2 = Color.blue(pixColorU);

                // Clamped to 255, so a channel cannot spill into its neighbours below.
                newR = Math.min(255, (int) (Math.sqrt((pixR - newR1) * (pixR - newR1)
                        + (pixR - newR2) * (pixR - newR2)) * 2.0));

                newG = Math.min(255, (int) (Math.sqrt((pixG - newG1) * (pixG - newG1)
                        + (pixG - newG2) * (pixG - newG2)) * 2.0));

                newB = Math.min(255, (int) (Math.sqrt((pixB - newB1) * (pixB - newB1)
                        + (pixB - newB2) * (pixB - newB2)) * 2.0));

                // Repacked as opaque ARGB; setPixels converts it into the bitmap's RGB_565 format.
                newColor = newR << 16 | 0xff000000 | newG << 8 | newB;
                resultPixels[pos] = newColor;
            }
        }
        newBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);
        return newBitmap;
    }

    /**
     * 裁减边缘空白
     */
    public static Bitmap

    toClipReal(Bitmap bitmap) {
        // Crops to the bounding box of pixels whose packed value is non-zero; only 0 (fully
        // transparent black) counts as blank, so transparent pixels with other RGB bits still
        // count as content. Content in columns 10..49 and rows 5..19 gives a 40x15 bitmap. The
        // input must be non-null.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = width, top = height, right = 0, bottom = 0;

        int pixColor = 0;
        int newColor = 0;
        int pos = 0;

        int resultPixels[] = new int[width * height];
        int pixels[] = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The scan covers rows 0..height-2 and columns 0..width-2, so content found only in the
        // last row or column does not widen the box.
        for (int i = 0; i < height - 1; i++) {
            for (int j = 0; j < width - 1; j++) {
                pos = i * width + j;
                pixColor = pixels[pos];
                if (pixColor != 0) {
                    if (j < left)
                        left = j;
                    if (i < top)
                        top = i;
                    if (j > right)
                        right = j;
                    if (i > bottom)
                        bottom = i;
                }
            }
        }
        Log.d("VVV", "RRR=" + String.valueOf(left) + "," + String.valueOf(top) + "," + String.valueOf(right) + "," + String.valueOf(bottom));
        // If no scanned pixel is non-zero, left stays width and right 0, giving a width of 1 -
        // width (at most 0), and createBitmap throws for a non-positive size.
        int resultWidth = right - left + 1;
        int resultHeight = bottom - top + 1;

        Bitmap resultBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        //从指定色点拷贝
        resultBitmap.setPixels(pixels, top * width + left, width, 0, 0, resultWidth, resultHeight);
        return resultBitmap;
    }


    /**
     * 弗洛伊德
     * 黑白阀值128
     */
    public static Bitmap convertGreyImgByFloyd(Bitmap img) {
        // Error-diffusion dither to pure black and white at threshold 128: grays for every pixel
        // are computed first, then walked row by row, and each pixel's rounding error is pushed
        // ahead to neighbours not yet visited, so the row-major order is required. Alpha is
        // ignored and the result is opaque ARGB_8888. The input must be non-null.
        int width = img.getWidth(); //获取位图的宽
        int height = img.getHeight(); //获取位图的高
        int[] pixels = new int[width * height]; //通过位图的大小创建像素点数组
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        int grey;
        int[] gray = new int[width * height];
        int gap;

        int g;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = width * i + j;
                g = toGray(Color.red(pixels[index]), Color.green(pixels[index]), Color.blue(pixels[index]));
                gray[index] = g;
            }
        }
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = width * i + j;
                grey = gray[index];

                if (grey >= 128) {
                    pixels[index] = 0xFFFFFFFF;
                    // gap is the error left after rounding: white gives grey - 255 (zero or
                    // negative, darkening neighbours), black gives grey itself (lightening them);
                    // accumulated values may leave 0..255, which the threshold still handles.
                    gap = grey - 255;
                } else {
                    pixels[index] = 0xFF000000;
                    gap = grey;
                }

                // Weights are 3/8 right, 3/8 below and 1/4 below-right; the last column passes
                // only 3/8 down, the last row only 1/4 right, the bottom-right pixel nothing. Gap
                // 100 adds 37, 37 and 25; gap -55 adds -20, -20 and -13, since integer division
                // truncates toward zero.
                if (j < (width - 1) && i < (height - 1)) {
                    gray[width * i + j + 1] += 3 * gap / 8;
                    gray[width * (i + 1) + j] += 3 * gap / 8;
                    gray[width * (i + 1) + j + 1] += gap / 4;
                } else if (j == width - 1 && i < height - 1) { // 最后列
                    gray[width * (i + 1) + j] += 3 * gap / 8;
                } else if (j < width - 1 && i == height - 1) { // 最后行
                    gray[width * i + j + 1] += gap / 4;
                }
            }
        }

        //新建图片并设置图片数据
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return mBitmap;
    }

    /**
     * Downloads urlstr into filename on a new thread and returns at once; the caller gets no
     * result or callback, and failures are only logged. The connect timeout is 6 seconds.
     */
    public static void dnldtoFile(final String urlstr, final String filename) {
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlstr);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(6000);//设置请求超时为6秒
                    // Any status other than 200 writes no file.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = con.getInputStream();
                        File file = new File(filename);
                        readAsFile(is, file);
                    } else {
                        Clog.v("请求url失败");
                    }
                } catch (Exception e) {
                    Clog.v("下载" + urlstr + ":" + e.getMessage());
                }

            }
        }.start();
    }

    /**
     * Copies the stream into file in 1 KB chunks until read returns -1, then closes both streams;
     * an existing file is overwritten.
     */
    private static void readAsFile(InputStream is, File file) throws Exception {
        FileOutputStream fos = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
        }
        fos.close();
        is.close();
    }

    /**
     * Fixed-point weights of about 0.30, 0.59 and 0.11 scaled by 65536; they sum to exactly 65536,
     * so white maps to 255 after the shift, and pure red gives 255 * 19661 >> 16 = 76.
     */
    public static int toGray(int red,int green,int blue){
        return ((red * 19661 + green * 38666 + blue * 7209) >> 16) & 0xFF;
    }

    /**
     * Quarter-turn angles in degrees, read through getvalue by toRotate.
     */
    public enum Direction implements KMEnum.IValue {
        Direction_0(0),
        Direction_90(90),
        Direction_180(180),
        Direction_270(270);

        private final int value;

        private Direction(int i) {
            this.value = i;
        }

        @Override
        public int getvalue() {
            return this.value;
        }

        /**
         * Maps an angle in degrees, or a quarter-turn count 1..3, to a Direction after reducing
         * modulo 360; anything else gives Direction_0. Examples: 450 gives 90, -90 gives 270, 2
         * gives 180, 45 gives Direction_0.
         */
        public static KMBitmap.Direction toDirection(int nAngle) {
            if (nAngle < 0) {
                nAngle = -nAngle;
                nAngle %= 360;
                // A negative multiple of 360 becomes 360 here, which matches no case and also
                // yields Direction_0.
                nAngle = 360 - nAngle;
            } else {
                nAngle %= 360;
            }
            switch (nAngle) {
                case 1:
                    return KMBitmap.Direction.Direction_90;
                case 90:
                    return KMBitmap.Direction.Direction_90;
                case 2:
                    return KMBitmap.Direction.Direction_180;
                case 180:
                    return KMBitmap.Direction.Direction_180;
                case 3:
                    return KMBitmap.Direction.Direction_270;
                case 270:
                    return KMBitmap.Direction.Direction_270;
            }
            return KMBitmap.Direction.Direction_0;
        }
    }
}
