package com.elnofen.project.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 标签预览图存为 /sdcard/ymj/preview/<id>_v.png 或 _h.png，返回文件路径
 */
public class LocalVerticalLabel {

    public static String setLocalVertical(Bitmap bitmap, String id) {
        return save(bitmap, id + "_v.png");
    }

    public static String setLocalHoriz(Bitmap bitmap, String id) {
        return save(bitmap, id + "_h.png");
    }

    private static String save(Bitmap bitmap, String name) {
        if (bitmap == null) {
            return null;
        }
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ymj/preview");
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
