/*
 * Drives the text print dialog, the first-run dialog and the batch print dialog through their
 * views under Robolectric with native graphics, so the preview bitmaps hold real pixels that
 * inkBands can test. Listener callbacks are stored in lists, either a local printed list or the
 * events field, and asserted after the clicks. The share-in test needs a fixed order: the entry
 * activity must store the file path in the wxqq_data preferences before openBatch builds the batch
 * dialog, and that dialog then shows the file's names.
 */
package com.elnofen.project.progressdialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.elnofen.project.R;
import com.elnofen.project.person.KMBrowserActivity;
import com.elnofen.project.wxapi.WXQQEntryActivity;
import com.elnofen.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text print dialog of the more sheet and a file shared in to the batch box.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintDialogsTest {

    private Activity activity;
    /**
     * Collects the texts the batch dialog's listener hands on. JUnit makes a new test instance for
     * each test method, so the list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // A bare Activity hosts the dialogs and records the activities they start, which the
        // FirstDialog check reads back.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the tasks queued on the paused main looper, so work that a dialog or activity posts is
     * done before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows (or columns) of the preview that hold dark pixels, as 0/1 per band of the cross size. */
    private static String inkBands(Bitmap bitmap, boolean vertical, int bands) {
        StringBuilder sb = new StringBuilder();
        // Bands split the cross axis (the height of a horizontal preview, the width of a vertical
        // one), and each band is scanned along the other axis.
        int cross = vertical ? bitmap.getWidth() : bitmap.getHeight();
        int along = vertical ? bitmap.getHeight() : bitmap.getWidth();
        for (int b = 0; b < bands; b++) {
            boolean ink = false;
            // The bounds multiply before the integer division, so the bands meet without gaps: a
            // height of 96 in 4 bands gives rows 0-23, 24-47, 48-71 and 72-95. The !ink tests stop
            // the scan at the first dark pixel.
            for (int c = b * cross / bands; c < (b + 1) * cross / bands && !ink; c++) {
                for (int a = 0; a < along && !ink; a++) {
                    int p = vertical ? bitmap.getPixel(c, a) : bitmap.getPixel(a, c);
                    // A pixel counts as ink when its red channel is under 128, which reads the
                    // preview as dark text on a light ground.
                    ink = Color.red(p) < 128;
                }
            }
            sb.append(ink ? '1' : '0');
        }
        return sb.toString();
    }

    @Test
    public void textPrintPreviewsTheLayoutAndHandsOnTextHeightOrientationAndLines() {
        final List<Object[]> printed = new ArrayList<>();
        // The print listener stores the four arguments of each callback as one row, which is later
        // compared as a list.
        FilesEditText dialog = new FilesEditText(activity);
        dialog.setClickListener(new FilesEditText.FilesEditTextListen() {
            @Override
            public void positive(String text, int height, boolean vertical, int lines) {
                printed.add(new Object[]{text, height, vertical, lines});
            }
        });
        dialog.show();
        EditText height = (EditText) dialog.findViewById(R.id.et_getLable_WH);
        ((EditText) dialog.findViewById(R.id.et_get_superlongtext)).setText("上海浦东新区");
        ImageView horizontal = (ImageView) dialog.findViewById(R.id.iv_show_horizontal);
        // The two bitmaps differ in width, so each one is taken right after its own step, before
        // the next click redraws the preview.
        Bitmap oneLine = ((BitmapDrawable) horizontal.getDrawable()).getBitmap();
        dialog.findViewById(R.id.rb_typesetting_three).performClick();     // shown as "2行"
        Bitmap twoLines = ((BitmapDrawable) horizontal.getDrawable()).getBitmap();
        // The preview is 8 pixels per unit of the height field, which starts at 12 here. One later
        // plus click gives 13 and a vertical preview 104 pixels wide. Splitting six characters
        // into two lines keeps the height but leaves less than half the width, and ink in all four
        // quarters of the height shows both lines drawn.
        assertEquals(12 * 8, oneLine.getHeight());
        assertEquals(12 * 8, twoLines.getHeight());
        assertTrue(twoLines.getWidth() < oneLine.getWidth() / 2);
        assertEquals("1111", inkBands(twoLines, false, 4));

        // The plus button raises the height from 12 to 13 before the switch to vertical, so the
        // vertical preview is 13 * 8 = 104 pixels wide and the print callback gets 13.
        dialog.findViewById(R.id.iv_switch_jia).performClick();
        dialog.findViewById(R.id.tv_show_switch).performClick();             // vertical
        ImageView vertical = (ImageView) dialog.findViewById(R.id.iv_show_version);
        Bitmap preview = ((BitmapDrawable) vertical.getDrawable()).getBitmap();
        assertEquals(13 * 8, preview.getWidth());
        assertTrue(preview.getHeight() > preview.getWidth());
        // Ink in both halves of the width means the two lines stand as two columns.
        assertEquals("11", inkBands(preview, true, 2));

        // Printing hands on the current text, height, orientation and line count, and the dialog
        // stays open afterwards.
        dialog.findViewById(R.id.btn_superlongtext_print).performClick();
        assertEquals(1, printed.size());
        assertEquals(Arrays.asList("上海浦东新区", 13, true, 2), Arrays.asList(printed.get(0)));
        assertTrue(dialog.isShowing());

        // Fifteen minus clicks from 13 would go below zero, but the field ends at 0, so the minus
        // button stops there.
        for (int i = 0; i < 15; i++) {
            dialog.findViewById(R.id.iv_switch_jian).performClick();
        }
        assertEquals("0", height.getText().toString());
    }

    @Test
    public void themedDialogsWorkAndABlankHeightFieldTakesItsDefault() throws Exception {
        StubServer.shared();     // before IBJGlobal reads the server's address
        final List<Object[]> printed = new ArrayList<>();
        // This test uses the constructor that takes a theme and checks the same controls.
        FilesEditText dialog = new FilesEditText(activity, R.style.RoundCornerDialog);
        dialog.setClickListener((text, height, vertical, lines) -> printed.add(new Object[]{text, height}));
        dialog.show();
        EditText height = (EditText) dialog.findViewById(R.id.et_getLable_WH);
        ((EditText) dialog.findViewById(R.id.et_get_superlongtext)).setText("上海");
        // A blank height field counts as 0 for the minus and plus buttons (minus gives 0, plus
        // gives 1) but as 20 when printing.
        height.setText("");
        dialog.findViewById(R.id.iv_switch_jian).performClick();
        assertEquals("0", height.getText().toString());
        height.setText("");
        dialog.findViewById(R.id.iv_switch_jia).performClick();
        assertEquals("1", height.getText().toString());
        height.setText("");
        dialog.findViewById(R.id.btn_superlongtext_print).performClick();
        assertEquals(Arrays.asList("上海", 20), Arrays.asList(printed.get(0)));

        FirstDialog first = new FirstDialog(activity, R.style.RoundCornerDialog);
        first.show();
        first.findViewById(R.id.tv_first_policy).performClick();
        // The dialog starts the browser screen through the hosting activity, so that activity's
        // shadow records the intent, which carries the title in its name extra.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(KMBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("用户协议", page.getStringExtra("name"));
    }

    private BatchPrintingEditText openBatch() {
        // Each call builds a new batch dialog wired to the events list. It idles the looper after
        // show, so any text the dialog loads on opening is already in its box.
        BatchPrintingEditText dialog = new BatchPrintingEditText(activity);
        dialog.setClickListener(new BatchPrintingEditText.BatchPrintingEditTextListen() {
            @Override
            public void positive(String text) {
                events.add(text);
            }
        });
        dialog.show();
        idle();
        return dialog;
    }

    /** The screen that the system offers for this intent from another app: the share-in entry. */
    private ComponentName sharedTo(Intent intent) {
        // Resolves the intent from the app's manifest as the system would; the assert shows the
        // share-in entry activity handles a plain-text view. With no match, resolveActivity gives
        // null and the test fails here.
        ActivityInfo info = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(WXQQEntryActivity.class.getName(), info.name);
        return new ComponentName(info.packageName, info.name);
    }

    @Test
    public void aFileSharedInFillsTheBatchBoxOnce() throws Exception {
        // The file mixes CRLF and LF line endings, ends with blank lines and has a non-ASCII name.
        File file = new File(activity.getCacheDir(), "名单.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("张三,李四\r\n王五\n\n".getBytes("UTF-8"));
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        view.setComponent(sharedTo(view));
        // The entry activity finishes itself during setup, after storing the shared file's
        // absolute path under urls in wxqq_data.
        assertTrue(Robolectric.buildActivity(WXQQEntryActivity.class, view).setup().get().isFinishing());
        idle();
        assertEquals(file.getAbsolutePath(),
                activity.getSharedPreferences("wxqq_data", Context.MODE_PRIVATE).getString("urls", null));

        BatchPrintingEditText dialog = openBatch();
        // Lines are joined with commas and blank ones dropped: "张三,李四", "王五" and two empty lines
        // become "张三,李四,王五".
        assertEquals("张三,李四,王五", ((EditText) dialog.findViewById(R.id.et_batch_text)).getText().toString());
        dialog.findViewById(R.id.btn_batch_print).performClick();
        assertEquals(Collections.singletonList("张三,李四,王五"), events);

        // A second dialog opens with an empty box, so the shared file fills the box only once.
        assertEquals("", ((EditText) openBatch().findViewById(R.id.et_batch_text)).getText().toString());
    }
}
