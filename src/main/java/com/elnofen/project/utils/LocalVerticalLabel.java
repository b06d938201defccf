/*
 * Saves a label preview bitmap as a PNG in the ymj/preview folder of external storage, named by
 * the id plus "_v" or "_h". It returns the saved path with ".png" added, or null if saving failed.
 */
package com.elnofen.project.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;

import java.io.File;

/**
 * 标签预览图存为 /sdcard/ymj/preview/<id>_v.png 或 _h.png，返回文件路径
 */
public class LocalVerticalLabel {

    public static String setLocalVertical(Bitmap bitmap, String id) {
        return save(bitmap, id + "_v");
    }

    public static String setLocalHoriz(Bitmap bitmap, String id) {
        return save(bitmap, id + "_h");
    }

    private static String save(Bitmap bitmap, String name) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ymj/preview");
        // Creates the folder when needed and does nothing if it already exists.
        folder.mkdirs();
        String path = new File(folder, name).getAbsolutePath();
        // savePng adds the ".png"
        return KMBitmap.savePng(bitmap, path) ? path + ".png" : null;
    }
}
