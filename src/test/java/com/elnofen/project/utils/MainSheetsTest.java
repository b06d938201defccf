package com.elnofen.project.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.elnofen.project.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sheets of the main screen's toolbar: more, emoticons and pictures, fonts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSheetsTest {

    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickItem(AdapterView<?> list, int position) {
        Adapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    @Test
    public void moreSheetHandsOnTheIndexOfEachItemAndCloses() {
        int[] items = {R.id.tv_more_font, R.id.tv_more_time, R.id.tv_more_date, R.id.tv_more_quick_print,
                R.id.tv_more_banner_print, R.id.tv_more_text_print, R.id.tv_more_batch_print};
        for (int item : items) {
            BlankFragment2 sheet = new BlankFragment2(activity);
            sheet.setClickListener(new BlankFragment2.BlackFragmentClickListener2() {
                @Override
                public void positive(int index) {
                    events.add("more " + index);
                }
            });
            sheet.show();
            sheet.findViewById(item).performClick();
            assertFalse(sheet.isShowing());
        }
        BlankFragment2 sheet = new BlankFragment2(activity);
        sheet.show();
        sheet.findViewById(R.id.btn_more_cancel).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(Arrays.asList("more 0", "more 1", "more 2", "more 3", "more 4", "more 5", "more 6"), events);
    }

    @Test
    public void emoticonPanelInsertsTextsAndPicturesDeletesAndReportsClosing() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File png = new File(pictures, "logo.png");
        Bitmap source = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(png)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final List<Bitmap> bitmaps = new ArrayList<>();
        BlankFragment1 panel = new BlankFragment1(activity);
        panel.setClickListener(new BlankFragment1.BlackFragment1ClickListener1() {
            @Override
            public void itemClick(String add, Bitmap bitmap) {
                events.add("add " + add);
                bitmaps.add(bitmap);
            }

            @Override
            public void itemDelete() {
                events.add("delete");
            }

            @Override
            public void itemNotchang() {
                events.add("closed");
            }
        });
        panel.show();
        AdapterView<?> tabs = (AdapterView<?>) panel.findViewById(R.id.gv_look_tabs);
        AdapterView<?> items = (AdapterView<?>) panel.findViewById(R.id.gv_look_items);
        clickItem(items, 0);                      // symbols: ★
        clickItem(tabs, 1);
        clickItem(items, 0);                      // emoticons: (^_^)
        panel.findViewById(R.id.btn_look_delete).performClick();
        clickItem(tabs, 2);
        assertEquals(1, items.getAdapter().getCount());
        clickItem(items, 0);                      // the picture
        panel.onBackPressed();
        idle();

        assertEquals(Arrays.asList("add ★", "add (^_^)", "delete", "add " + png.getAbsolutePath(), "closed"), events);
        assertNull(bitmaps.get(0));
        assertNull(bitmaps.get(1));
        Bitmap picture = bitmaps.get(2);
        assertEquals(240, picture.getWidth());
        assertEquals(120, picture.getHeight());
        assertFalse(panel.isShowing());
    }

    @Test
    public void fontListOffersTheAppFontAndTheFontsInLocalFontPath() throws Exception {
        File dir = new File(FontListStyle.localFontPath);
        dir.mkdirs();
        File font = new File(dir, "Kai.ttf");
        try (InputStream in = activity.getAssets().open("fonts/DroidSansFallbackFull.ttf");
             OutputStream out = new FileOutputStream(font)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        new File(dir, "notes.txt").createNewFile();
        FontListStyle.FontListStylelison listener = new FontListStyle.FontListStylelison() {
            @Override
            public void positive(String fontFilePath) {
                events.add(fontFilePath);
            }

            @Override
            public void itemNotchang() {
                events.add("closed");
            }
        };

        FontListStyle list = new FontListStyle(activity);
        list.setClickListener(listener);
        list.show();
        AdapterView<?> fonts = (AdapterView<?>) list.findViewById(R.id.lv_font_list);
        assertEquals(2, fonts.getAdapter().getCount());
        assertNotNull(((android.widget.ImageView) fonts.getAdapter().getView(1, null, fonts)
                .findViewById(R.id.iv_show_font_img)).getDrawable());
        clickItem(fonts, 1);
        assertFalse(list.isShowing());

        list = new FontListStyle(activity);
        list.setClickListener(listener);
        list.show();
        clickItem((AdapterView<?>) list.findViewById(R.id.lv_font_list), 0);

        list = new FontListStyle(activity);
        list.setClickListener(listener);
        list.show();
        list.findViewById(R.id.btn_font_cancel).performClick();
        idle();

        assertEquals(Arrays.asList(font.getAbsolutePath(), "fonts/DroidSansFallbackFull.ttf", "closed"), events);
        assertEquals(true, font.exists());
    }
}
