/*
 * Shows a bottom sheet with three tabs (symbols, text emoticons and the image files in the public
 * Pictures folder) and reports the user's picks through ClickListener. onCreate builds the tab row
 * and the item grid, then opens tab 0. Each tab tap runs showTab, which swaps the grid's adapter
 * and column count. The picture tab fills the shared pictures list, which PictureAdapter reads for
 * thumbnails; a tapped picture is decoded again by loadPicture at label size. The listener may be
 * set before or after show, and every call to it is null-checked.
 */
package com.elnofen.project.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnofen.project.R;
import com.elnofen.project.adapter.GradleViewWXQQAdapter;
import com.elnofen.project.adapter.HorizontalListViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Emoticon and picture panel (bottom sheet). Tabs: symbols, emoticons (text faces) and the pictures
 * in the device's Pictures folder. A text item is handed on as itemClick(text, null), a picture as
 * itemClick(file path, bitmap); the delete button is itemDelete(); closing the panel (outside or
 * back) is itemNotchang(). The panel stays open while items are added.
 */
public class EmoticonDialog extends Dialog {

    /**
     * Thirty symbols, shown six per row, so five rows.
     */
    private static final List<String> SYMBOLS = Arrays.asList("★", "☆", "●", "○", "◆", "◇", "■", "□", "▲", "△",
            "♥", "♡", "√", "×", "→", "←", "↑", "↓", "※", "℃", "№", "§", "♀", "♂", "☎", "♪", "〒", "①", "②", "③");
    /**
     * Twelve emoticons, shown three per row, so four rows.
     */
    private static final List<String> EMOTICONS = Arrays.asList("(^_^)", "(^o^)", "(*^▽^*)", "(≧▽≦)", "(T_T)",
            "(>_<)", "(-_-)", "(^_^)v", "(=^.^=)", "(o^^o)", "(⊙o⊙)", "(╯▽╰)");
    /**
     * Longest side of a picture handed to the label, in pixels.
     */
    private static final int PICTURE_SIZE = 240;

    /**
     * Optional: with no listener set, taps, delete and cancel are simply ignored.
     */
    private ClickListener clickListener;
    private HorizontalListViewAdapter tabAdapter;
    private GridView gv_look_items;
    private TextView tv_look_empty;
    /**
     * Filled by showTab for the picture tab and read live by PictureAdapter, so the grid shows the
     * latest scan.
     */
    private final List<File> pictures = new ArrayList<>();

    public EmoticonDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        // Set in the constructor so it is in place for any cancel, whether from an outside touch
        // (enabled in show) or from back. Item taps never close the panel.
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
        setContentView(R.layout.fragment_blank1);
        gv_look_items = (GridView) findViewById(R.id.gv_look_items);
        tv_look_empty = (TextView) findViewById(R.id.tv_look_empty);

        // Tab order matters: showTab treats position 0 as symbols, 1 as emoticons and any other
        // position as pictures.
        List<Map<String, Object>> tabs = new ArrayList<>();
        String[][] names = {{"symbol", "符号"}, {"emoticon", "表情"}, {"picture", "图片"}};
        for (String[] name : names) {
            Map<String, Object> tab = new HashMap<>();
            tab.put("url", name[0]);
            tab.put("name", name[1]);
            tabs.add(tab);
        }
        tabAdapter = new HorizontalListViewAdapter(tabs, getContext());
        GridView gv_look_tabs = (GridView) findViewById(R.id.gv_look_tabs);
        gv_look_tabs.setAdapter(tabAdapter);
        gv_look_tabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTab(position);
            }
        });
        findViewById(R.id.btn_look_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.itemDelete();
                }
            }
        });
        gv_look_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickListener == null) {
                    return;
                }
                // A File here comes from PictureAdapter, so its path and a bitmap from loadPicture
                // go on; that bitmap is null if the file can't be decoded. Other items go on as
                // text with a null bitmap.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof File) {
                    String path = ((File) item).getAbsolutePath();
                    clickListener.itemClick(path, loadPicture(path));
                } else {
                    clickListener.itemClick(String.valueOf(item), null);
                }
            }
        });
        // Must come after tabAdapter and both grids are set up, because showTab uses them; the
        // panel opens on the symbols tab.
        showTab(0);
    }

    private void showTab(int position) {
        // The position goes to the tab adapter's static setCurrentItem, and notifyDataSetChanged
        // then redraws the tab row.
        HorizontalListViewAdapter.setCurrentItem(position);
        tabAdapter.notifyDataSetChanged();
        // Hidden first so that the empty message left by the picture tab does not stay on the text
        // tabs.
        tv_look_empty.setVisibility(View.GONE);
        if (position == 0) {
            gv_look_items.setNumColumns(6);
            gv_look_items.setAdapter(new GradleViewWXQQAdapter(SYMBOLS, getContext()));
        } else if (position == 1) {
            gv_look_items.setNumColumns(3);
            gv_look_items.setAdapter(new GradleViewWXQQAdapter(EMOTICONS, getContext()));
        } else {
            // The folder is scanned again on each visit, at the top level only. Extensions match
            // regardless of case, so PHOTO.JPG counts. listFiles gives null for a missing or
            // unreadable folder, which leaves the list empty and shows the message.
            pictures.clear();
            File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName().toLowerCase();
                    if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".bmp"))) {
                        pictures.add(file);
                    }
                }
            }
            if (pictures.isEmpty()) {
                tv_look_empty.setText("相册(Pictures)中没有图片");
                tv_look_empty.setVisibility(View.VISIBLE);
            }
            gv_look_items.setNumColumns(4);
            gv_look_items.setAdapter(new PictureAdapter());
        }
    }

    /**
     * The picture at the path, scaled down so that its longest side is at most PICTURE_SIZE.
     */
    private static Bitmap loadPicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the longest side, divided by the next size, would still
        // reach PICTURE_SIZE. For a 1000x600 file, 1000/2=500 and 1000/4=250 pass and 1000/8=125
        // stops, so inSampleSize is 4 and the decode is about 250x150.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PICTURE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Null when the file can't be decoded.
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= PICTURE_SIZE) {
            return bitmap;
        }
        // Scales the longest side to exactly PICTURE_SIZE and keeps the ratio with integer
        // division: 250x150 becomes 240x144.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * PICTURE_SIZE / longest,
                bitmap.getHeight() * PICTURE_SIZE / longest, true);
    }

    private class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused; a new cell is 72dp square, which is 144 px at density 2.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(getContext());
                int size = (int) (72 * getContext().getResources().getDisplayMetrics().density);
                imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Each thumbnail is decoded at a quarter of its width and height, again on every
            // getView call.
            options.inSampleSize = 4;
            imageView.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).getAbsolutePath(), options));
            return imageView;
        }
    }

    @Override
    public void show() {
        super.show();
        // Sizing happens after super.show: the sheet spans the width, takes half of CommonUtils'
        // screen height and sits at the bottom.
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = CommonUtils.getInstance().getScreenHeight(getContext()) / 2;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        // An outside touch cancels the dialog, which reaches itemNotchang through the cancel
        // listener.
        setCanceledOnTouchOutside(true);
    }

    public interface ClickListener {
        void itemClick(String add, Bitmap bitmap);

        void itemDelete();

        void itemNotchang();
    }

    /**
     * Returns this for chaining; passing null stops all reporting.
     */
    public EmoticonDialog setClickListener(ClickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
