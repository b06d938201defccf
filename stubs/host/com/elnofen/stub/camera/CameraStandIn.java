// Stand-in for the phone's camera and speaker (devices) under Robolectric: a back camera that films a printed barcode for the capture screen (and gives its JPEG), and a speaker that plays its beep.
package com.elnofen.stub.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * install() puts a back camera into the device, and a speaker that plays any sound (100 ms). film() then plays the camera while the capture
 * screen runs: the preview surface appears when the screen lays it out, and each preview frame the
 * screen asks for shows the barcode (NV21, black bars on white, across the screen's viewfinder).
 */
public final class CameraStandIn {

    private CameraStandIn() {
    }

    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Films the barcode until the activity finishes or timeoutMs passes; returns whether it finished.
     */
    public static boolean film(Activity activity, BarcodeFormat format, String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        SurfaceView surfaceView = null;
        int surfaceW = 0, surfaceH = 0;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (surfaceView == null) {
                surfaceView = find(activity.getWindow().getDecorView(), SurfaceView.class);
            }
            if (surfaceView != null && surfaceView.getWidth() > 0
                    && (surfaceView.getWidth() != surfaceW || surfaceView.getHeight() != surfaceH)) {
                surfaceW = surfaceView.getWidth();
                surfaceH = surfaceView.getHeight();
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(android.graphics.PixelFormat.RGB_565, surfaceW, surfaceH);
            }
            BarcodeView view = find(activity.getWindow().getDecorView(), BarcodeView.class);
            Camera camera = camera(view);
            if (camera != null && shadowOf(camera).isPreviewing() && view.getPreviewFramingRect() != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame(format, text, size.width, size.height, view.getPreviewFramingRect()));
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.isFinishing();
    }

    private static Camera camera(BarcodeView view) throws Exception {
        CameraInstance instance = view == null ? null : view.getCameraInstance();
        if (instance == null) {
            return null;
        }
        Method getManager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        getManager.setAccessible(true);
        return ((CameraManager) getManager.invoke(instance)).getCamera();
    }

    /**
     * One NV21 preview frame: the barcode, with its quiet zone, across the screen's viewfinder (the frame
     * a user holds the label over), white around it.
     */
    static byte[] frame(BarcodeFormat format, String text, int width, int height, Rect finder) throws Exception {
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        BitMatrix bars = new MultiFormatWriter().encode(text, format, finder.width(), 1);
        for (int y = finder.top + finder.height() / 4; y < finder.bottom - finder.height() / 4; y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, 0)) {
                    data[y * width + finder.left + x] = 0;
                }
            }
        }
        return data;
    }

    /**
     * The camera's JPEG of a filmed frame, which the capture screen returns as the barcode image (Robolectric's
     * YuvImage writes none): the luminance of the cropped NV21 frame as a grey picture. Registered in
     * robolectric.properties.
     */
    @Implements(YuvImage.class)
    public static class Jpeg {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] nv21 = image.getYuvData();
            int[] grey = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int luma = nv21[(rect.top + y) * image.getStrides()[0] + rect.left + x] & 0xff;
                    grey[y * rect.width() + x] = 0xff000000 | luma * 0x010101;
                }
            }
            return Bitmap.createBitmap(grey, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
