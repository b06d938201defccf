package com.elnofen.project;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.graphics.Typeface;
import android.text.Selection;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.printer.CustomImage;
import com.elnofen.project.utils.FontListStyle;
import com.elnofen.project.utils.RichEditText;
import com.elnofen.stub.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.elnofen.project.MainScreen.await;
import static com.elnofen.project.MainScreen.darkPixels;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The label pager: a label made from a template, edited, rendered, rotated, saved, found again, deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityLabelTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.shared();
    }

    @Test
    public void labelIsEditedRenderedRotatedSavedFoundAgainAndDeleted() throws Exception {
        MainScreen s = MainScreen.launch();
        // A fresh start: only the fixed white label, which can be neither rotated nor deleted.
        assertEquals(1, s.pages());
        assertEquals("纯白", s.text(R.id.tv_show_label_name));
        assertEquals("30x12mm", s.text(R.id.tv_show_label_size));
        s.preview(0);
        s.click(R.id.iv_test_vertical);
        assertEquals("当前标签不可切换！", ShadowToast.getTextOfLatestToast());

        // New label from the server's templates: the picker's first style, then the editor is open.
        newLabelFromTemplate(s, 2);
        await("the new label", () -> "纯白 40x30".equals(s.text(R.id.tv_show_label_name)));
        assertEquals("40x30mm", s.text(R.id.tv_show_label_size));
        assertFalse(s.shows(R.id.iv_moudle_save, R.drawable.saved));
        final RichEditText editor = await("the editor", () -> s.page(1) != null && s.editor(1).hasFocus() ? s.editor(1) : null);

        // Typing and the keyboard toolbar: size 24 -> 26, bold, underline, right.
        editor.getEditableText().append("Hello");
        View toolbar = s.keyboardToolbar();
        toolbar.findViewById(R.id.iv_font_size).performClick();
        toolbar.findViewById(R.id.iv_font_size).performClick();
        toolbar.findViewById(R.id.iv_fond_bold).performClick();
        toolbar.findViewById(R.id.iv_fond_underline).performClick();
        toolbar.findViewById(R.id.iv_fond_right).performClick();
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, editor.getGravity());

        // Leaving the editor stores the HTML and draws the preview.
        s.tapOutside();
        String html = s.label(1).getItemContent();
        assertTrue(html, html.contains("Hello") && html.contains("<b>") && html.contains("<u>") && html.contains("size=\"26\""));
        assertEquals("2", s.label(1).getItemGravity());
        Bitmap horizontal = s.preview(1);
        assertTrue(horizontal.getWidth() > horizontal.getHeight());
        assertTrue(darkPixels(horizontal) > 50);

        // Rotate: the portrait preview and the icon.
        s.click(R.id.iv_test_vertical);
        Bitmap vertical = await("portrait preview", () -> {
            Bitmap b = s.preview(1);
            return b.getHeight() > b.getWidth() ? b : null;
        });
        assertTrue(darkPixels(vertical) > 50);
        assertTrue(s.shows(R.id.iv_test_vertical, R.drawable.function_button_shu));

        // Save, then a new activity over the same preferences finds it again, as it was.
        s.click(R.id.iv_save_list_message);
        assertEquals("保存成功！！", ShadowToast.getTextOfLatestToast());
        assertTrue(s.shows(R.id.iv_moudle_save, R.drawable.saved));
        // A second label from a template leaves the first one's bold and underline as they were.
        newLabelFromTemplate(s, 3);
        assertTrue(s.label(1).isBold() && s.label(1).isUnderline());
        s.restart();
        final MainScreen again = MainScreen.launch();
        assertEquals(2, again.pages());
        again.swipeTo(1);
        assertTrue(again.label(1).isVertical());
        assertTrue(again.shows(R.id.iv_moudle_save, R.drawable.saved));
        assertTrue(again.shows(R.id.iv_test_vertical, R.drawable.function_button_shu));
        RichEditText restored = again.editor(1);
        assertEquals("Hello", restored.getText().toString());
        assertEquals(1, restored.getText().getSpans(0, 5, UnderlineSpan.class).length);
        StyleSpan[] bold = restored.getText().getSpans(0, 5, StyleSpan.class);
        assertTrue(bold.length == 1 && bold[0].getStyle() == Typeface.BOLD);

        // Delete after the confirm: the list and the saved copy are gone.
        again.click(R.id.iv_delete);
        again.dialogWith(R.id.custom_dialog_positive).findViewById(R.id.custom_dialog_positive).performClick();
        await("the deletion", () -> again.pages() == 1 && "纯白".equals(again.text(R.id.tv_show_label_name)));
        assertEquals("[]", RuntimeEnvironment.getApplication().getSharedPreferences(IBJGlobal.SP_NAME, Context.MODE_PRIVATE)
                .getString(IBJGlobal.KEY_MAIN_MODEL_DATA, ""));
        again.click(R.id.iv_delete);
        again.dialogWith(R.id.custom_dialog_positive).findViewById(R.id.custom_dialog_positive).performClick();
        await("the refusal", () -> "当前标签不可删除！！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void labelTextBreaksWhereTheEditorsLayoutDoesAndTakesItsAlignment() {
        // "bb cc" wraps after "bb ": drawn as if a newline stood there, by either path
        Bitmap wrapped = draw("a\nbb cc", 0, Gravity.LEFT);
        assertTrue(wrapped.sameAs(draw("a\nbb\ncc", 0, Gravity.LEFT)));
        assertTrue(wrapped.sameAs(draw("a\nbb cc", 1, Gravity.LEFT)));
        SpannableStringBuilder opposite = new SpannableStringBuilder("a");
        opposite.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, 1, Spanned.SPAN_PARAGRAPH);
        assertTrue(draw(opposite, 0, Gravity.LEFT).sameAs(draw("a", 0, Gravity.RIGHT)));
    }

    /** Text at 20 px in a 40 px wide layout, drawn by the label renderer onto 100 x 100. */
    private static Bitmap draw(CharSequence text, int option, int gravity) {
        CustomImage image = new CustomImage(Robolectric.buildActivity(Activity.class).get());
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        image.curFormat.layout = StaticLayout.Builder.obtain(ssb, 0, ssb.length(), paint, 40).build();
        image.curFormat.w = image.curFormat.h = 100;
        image.curFormat.deffontsize = 20;
        image.curFormat.vertalign = Gravity.TOP;
        image.curFormat.horzalign = gravity;
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.toBmp(new Canvas(b), ssb, option);
        return b;
    }

    @Test
    public void aRowBoundAgainToAnotherLabelLeavesTheLabelItShowedAsItWas() throws Exception {
        SavedEntityMng saved = new SavedEntityMng(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 5; i++) {
            MainModelEntity label = MainScreen.labelEntity(i, "L" + i, "40x30", i == 1 ? "Bold" : "");
            label.entity.setBold(i == 1);
            saved.addEntity(label);
        }
        MainScreen s = MainScreen.launch();
        // Swiped along, the rows are bound again to other labels, here empty ones.
        for (int page = 1; page <= 5; page++) s.swipeTo(page);
        assertTrue(s.label(1).isBold());
    }

    /** New label from the server's templates: the picker's first style. */
    private static void newLabelFromTemplate(MainScreen s, int pages) throws Exception {
        s.click(R.id.ll_moudle_size_color);
        final ListView styles = s.dialogWith(R.id.lv_show_mould_style).findViewById(R.id.lv_show_mould_style);
        await("the styles", () -> styles.getAdapter().getCount() > 0);
        styles.performItemClick(null, 0, 0);
        await("label " + pages, () -> s.pages() == pages);
    }

    @Test
    public void symbolPictureAndFontGoIntoTheLabel() throws Exception {
        MainModelEntity label = MainScreen.labelEntity(1, "便签", "50x30", "Hi");
        label.entity.setItemFontSize(24);
        new SavedEntityMng(RuntimeEnvironment.getApplication()).addEntity(label);
        // A red picture in the phone's Pictures folder, a font file in the app's font folder.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(pictures, "red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File font = new File(FontListStyle.localFontPath, "Mine.ttf");
        font.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("fonts/DroidSansFallbackFull.ttf");
             OutputStream out = new FileOutputStream(font)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        final MainScreen s = MainScreen.launch();
        s.swipeTo(1);

        // The panel: a symbol, then the picture; closing it leaves the editor and draws the label.
        s.click(R.id.iv_expression);
        Dialog panel = s.dialogWith(R.id.gv_look_items);
        GridView items = panel.findViewById(R.id.gv_look_items);
        items.performItemClick(null, 0, 0);
        GridView tabs = panel.findViewById(R.id.gv_look_tabs);
        tabs.performItemClick(null, 2, 2);
        items.performItemClick(null, 0, 0);
        // The panel's delete with no cursor in the editor deletes nothing.
        Selection.removeSelection(s.editor(1).getText());
        panel.findViewById(R.id.btn_look_delete).performClick();
        panel.cancel();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        String html = s.label(1).getItemContent();
        assertEquals("★<img src=\"" + new File(pictures, "red.png").getAbsolutePath() + "\">Hi",
                html.replaceAll("</?font[^>]*>", ""));
        final Bitmap preview = s.preview(1);
        int reds = 0;
        for (int y = 0; y < preview.getHeight(); y++) {
            for (int x = 0; x < preview.getWidth(); x++) {
                int c = preview.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) reds++;
            }
        }
        assertTrue("red pixels: " + reds, reds > 100);

        // More -> font: the font file chosen from the list becomes the label's font.
        s.click(R.id.iv_more);
        s.dialogWith(R.id.tv_more_font).findViewById(R.id.tv_more_font).performClick();
        ListView fonts = s.dialogWith(R.id.lv_font_list).findViewById(R.id.lv_font_list);
        assertEquals(2, fonts.getAdapter().getCount());
        fonts.performItemClick(null, 1, 1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(font.getAbsolutePath(), s.label(1).getItemFontStyle());
        assertFalse(s.shows(R.id.iv_moudle_save, R.drawable.saved));
    }
}
