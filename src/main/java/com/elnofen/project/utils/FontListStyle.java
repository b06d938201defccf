/*
 * Lists fonts in a bottom sheet. The bundled asset font comes first, then each .ttf, .otf or .ttc
 * file at the top level of localFontPath in sorted order, and every row shows a PNG of its name
 * drawn in that font. onCreate runs loadFonts, which calls addFont for each font to draw and save
 * the preview and append a row map. The same list feeds the adapter and is read by position on a
 * tap. A tap dismisses the sheet and passes the row's path to positive; the cancel button, back or
 * an outside touch end in itemNotchang instead.
 */
package com.elnofen.project.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnofen.project.R;
import com.elnofen.project.adapter.ListViewFontStyleAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Font list (bottom sheet): the app's own font first, then every font file found in localFontPath,
 * each row a preview of its name drawn in that font. A tap closes the list and hands on the font's
 * path (the asset path for the app's font); closing it outside or with back is itemNotchang().
 */
public class FontListStyle extends Dialog {

    /**
     * Folder of the user's fonts; it ends with a separator, file names are appended to it.
     */
    public static String localFontPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ymj/fonts/";
    /**
     * Used both to load the default typeface and as the path handed on when that row is tapped.
     */
    private static final String ASSET_FONT = "fonts/DroidSansFallbackFull.ttf";

    private FontListStylelison clickListener;
    /**
     * Rows of name, path, md5 and img; a row's index is both its list position and its preview
     * file name.
     */
    private final List<Map<String, String>> fonts = new ArrayList<>();

    public FontListStyle(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        // Fires for the cancel button, back and an outside touch. A row tap uses dismiss, so it
        // never reaches itemNotchang.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (clickListener != null) {
                    clickListener.itemNotchang();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_font_list_style);
        // Runs before the adapter is built, so the adapter gets the filled list.
        loadFonts();
        ListView lv_font_list = (ListView) findViewById(R.id.lv_font_list);
        lv_font_list.setAdapter(new ListViewFontStyleAdapter(fonts, getContext()));
        lv_font_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row through the adapter's static changeSelected, then closes the sheet
                // before handing on the path.
                ListViewFontStyleAdapter.changeSelected(position);
                dismiss();
                if (clickListener != null) {
                    clickListener.positive(fonts.get(position).get("path"));
                }
            }
        });
        findViewById(R.id.btn_font_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void loadFonts() {
        fonts.clear();
        // Previews live in the app's cache; mkdirs does nothing if the folder already exists.
        File previews = new File(getContext().getCacheDir(), "font_preview");
        previews.mkdirs();
        Typeface assetFont = Typeface.createFromAsset(getContext().getAssets(), ASSET_FONT);
        // The default row gets an empty md5.
        addFont("默认字体", ASSET_FONT, "", assetFont, previews);
        // Null when the folder is missing or unreadable, leaving only the default row.
        File[] files = new File(localFontPath).listFiles();
        if (files == null) {
            return;
        }
        // Sorted by File's path order, so the rows come in a stable order.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            String lower = name.toLowerCase();
            if (file.isFile() && (lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc"))) {
                // The name drops its extension, so Hei.ttf becomes Hei; the dot is always there
                // because of the extension check. The md5 is the hex from getFileMD5s, or null if
                // the file can't be read.
                addFont(name.substring(0, name.lastIndexOf('.')), file.getAbsolutePath(),
                        PublicMethod.getFileMD5s(file, 16), Typeface.createFromFile(file), previews);
            }
        }
    }

    /**
     * Adds a row {name, path, md5, img}: img is a PNG of the name drawn in the font.
     */
    private void addFont(String name, String path, String md5, Typeface typeface, File previews) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(48);
        paint.setColor(Color.BLACK);
        // The size is the text plus an 8 px margin on each side. With an ascent of -44 and a
        // descent of 12, the height is 56+16=72 and the baseline sits at 8+44=52.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(name)) + 16,
                (int) Math.ceil(paint.descent() - paint.ascent()) + 16, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(name, 8, 8 - paint.ascent(), paint);
        // Named by row index, so 0.png is always the default font; each load overwrites the
        // previous files.
        File img = new File(previews, fonts.size() + ".png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write deletes the partial file, but the row still records its path.
            img.delete();
        }
        Map<String, String> font = new HashMap<>();
        font.put("name", name);
        font.put("path", path);
        font.put("md5", md5);
        font.put("img", img.getAbsolutePath());
        fonts.add(font);
    }

    @Override
    public void show() {
        // Sizing happens after super.show: the sheet spans the width, takes half the screen height
        // and sits at the bottom.
        super.show();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = CommonUtils.getInstance().getScreenHeight(getContext()) / 2;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }

    public interface FontListStylelison {
        void positive(@NonNull String fontFilePath);

        void itemNotchang();
    }

    /**
     * Returns this for chaining; every call to the listener is null-checked.
     */
    public FontListStyle setClickListener(FontListStylelison listener) {
        this.clickListener = listener;
        return this;
    }
}
