/*
 * Drives MainActivity through its UI under Robolectric, and checks the pages the StandInPrinter
 * decodes for dots, gap type, density, speed and buffer. The flows covered are the printer button,
 * the label pager, and the print, quick, banner, text and batch prints. setUp starts the shared
 * StubServer, resets the app's statics, pairs a printer at battery level 4 and grants storage and
 * location permissions. It then builds the activity and closes its update dialog. tearDown stops
 * the monitor thread, closes the printer and resets the statics again. Shared helpers poll for
 * dialogs by view id, click and idle the main looper, connect through the paired list and make new
 * labels from the first template.
 */
package com.elnofen.project;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.elnofen.project.adapter.BannerAdapter;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.handle.YMJPrint;
import com.elnofen.project.printer.BuildLabelBmp;
import com.elnofen.project.printer.DialogSPPSelect;
import com.elnofen.project.printer.KMGlobal;
import com.elnofen.project.printer.ThreadAutoMonitorPrinter;
import com.elnofen.project.utils.RichEditText;
import com.elnofen.project.wxapi.WXQQEntryActivity;
import com.elnofen.stub.printer.StandInPrinter;
import com.elnofen.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elnofen.project.MainScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print flows started from the main screen as a user does, to the pages the stand-in printer decodes.
 * mvn -B -o test -Dtest=MainActivityPrintTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityPrintTest {

    private MainActivity activity;
    private StandInPrinter printer;

    @Before
    public void setUp() throws Exception {
        StubServer.shared();
        firstStart();
        printer = StandInPrinter.pair("T10_5A3C", "DC:0D:30:00:00:01");
        // The activity shows level 4 as two of its four bars, which connect() waits for.
        printer.setBattery(4);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permissions are granted first, since setup() runs the activity's whole start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update dialog comes up at start; it is closed with its later button so it does not
        // hide the views the tests click.
        dialogWith(R.id.tv_update_later).findViewById(R.id.tv_update_later).performClick();
    }

    @After
    public void tearDown() {
        ThreadAutoMonitorPrinter.stopMonitor();
        // The print process is shared through KMGlobal, so it is closed here or the next test
        // would find it still open.
        KMGlobal.getPrintProc().closePrinter();
        firstStart();
    }

    /** The app keeps state in statics, which outlive a test: they are set as at a first start. */
    private static void firstStart() {
        // Cleared so a new test does not meet the previous test's monitor thread or receiver.
        ReflectionHelpers.setStaticField(ThreadAutoMonitorPrinter.class, "thread", null);
        ReflectionHelpers.setStaticField(DialogSPPSelect.class, "mReceiver", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "m_itemPosition", 0);
        // The tests read these values: 0 disconnected, 1 connected, 2 a failed attempt, 5 after a
        // print countdown.
        MainActivity.printerConnState = 0;
        // batchBitmaps is cleared here; the batch test expects it empty again once printing is
        // done.
        BuildLabelBmp.batchBitmaps.clear();
    }

    private static Dialog dialogWith(int viewId) throws Exception {
        return await("a dialog with view " + viewId, () -> {
            // ShadowDialog keeps every dialog ever shown, so isShowing filters out the dismissed
            // ones. The first showing dialog that holds the view is returned.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(viewId) != null) {
                    return d;
                }
            }
            return null;
        });
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** More sheet, then one of its items. */
    private Dialog more(int item, int dialogView) throws Exception {
        click(R.id.iv_more);
        // The item is found through the More sheet, so it is clicked only once that sheet is up.
        dialogWith(item).findViewById(item).performClick();
        return dialogWith(dialogView);
    }

    private boolean showsBluetoothOn() {
        // Drawables loaded from the same resource share one ConstantState, so identity shows
        // whether the icon is the blue Bluetooth one.
        return ((ImageView) activity.findViewById(R.id.iv_show_ble_white)).getDrawable().getConstantState()
                == activity.getDrawable(R.drawable.bluetooth_button_blue_ck).getConstantState();
    }

    private int batteryBars() {
        int n = 0;
        for (int id : new int[]{R.id.iv_all_electric_quantity_one, R.id.iv_all_electric_quantity_two,
                R.id.iv_all_electric_quantity_three, R.id.iv_all_electric_quantity_four}) {
            // Counts the visible bars among the four; level 4 gives 2 and a disconnect gives 0.
            n += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    /** Printer button, then the stand-in in the list of paired printers. */
    private void connect() throws Exception {
        click(R.id.iv_device_ble);
        // The paired list is the first child of the dialog's content layout.
        ListView list = (ListView) ((LinearLayout) dialogWith(R.id.bluetoothselectcontent)
                .findViewById(R.id.bluetoothselectcontent)).getChildAt(0);
        Thread monitor = ReflectionHelpers.getStaticField(ThreadAutoMonitorPrinter.class, "thread");
        // The row is clicked only once the monitor thread sits in a timed wait.
        await("the paused monitor to sleep", () -> monitor.getState() == Thread.State.TIMED_WAITING);
        // Passes a real row view from the adapter, not null, to performItemClick.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Connected means state 1 and the two bars of level 4.
        await("the connection", () -> MainActivity.printerConnState == 1 && batteryBars() == 2);
    }

    /** A new label from the server's first template, with text typed in. */
    private void newLabel(String content) throws Exception {
        newLabel(content, 0);
    }

    /** The same, its font size taken down that many steps with the keyboard toolbar. */
    private void newLabel(String content, int smaller) throws Exception {
        click(R.id.ll_moudle_size_color);
        ListView styles = dialogWith(R.id.lv_show_mould_style).findViewById(R.id.lv_show_mould_style);
        await("the styles", () -> styles.getAdapter().getCount() > 0);
        styles.performItemClick(null, 0, 0);
        RecyclerView pager = activity.findViewById(R.id.recycler_view);
        RichEditText editor = await("the editor of the new label", () -> {
            // The new label is page 1 after the fixed page 0, so its editor appears once the pager
            // has two items. It must also hold focus before typing.
            View page = pager.getAdapter().getItemCount() == 2 ? pager.getLayoutManager().findViewByPosition(1) : null;
            RichEditText e = page == null ? null : page.findViewById(R.id.et_show_banner_thing);
            return e != null && e.hasFocus() ? e : null;
        });
        editor.getEditableText().append(content);
        // The private toolbar popup is opened by reflection, so its font buttons can be clicked.
        ReflectionHelpers.callInstanceMethod(activity, "showKeyboardTopPopupWindow",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 600));
        for (int i = 0; i < smaller; i++) {
            // Each click takes the font size down one step; six steps leave the size 18 that the
            // quick print test asserts.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.iv_font_reduction).performClick();
        }
        long t = android.os.SystemClock.uptimeMillis();
        // A tap at (2,2), outside the editor, leaves it; the label then draws its preview, which
        // is awaited next.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
        await("the preview", () -> ((ImageView) pager.getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.iv_preview_view)).getDrawable() != null);
    }

    /** What SettingActivity saves: printer button (1 list, 2 settings sheet), paper, speed and density, 1-based. */
    private static void settings(String blueType, String paperType, String speed, String concentration) {
        // commit writes synchronously, so the activity reads the new values on its next print.
        // Examples from the tests: speed "2" arrives as 1 and "3" as 2; concentration "5" arrives
        // as density 4 and "1" as density 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("Bluetooth_parameters", Context.MODE_PRIVATE).edit()
                .putString("blueType", blueType).putString("paperType", paperType).putString("speed", speed)
                .putString("concentration", concentration).commit();
    }

    private List<StandInPrinter.Page> pages(int n) throws Exception {
        // Waits for at least n pages, then waits 300 ms more. The exact count assertion then fails
        // if further pages followed.
        await(n + " pages", () -> printer.pages().size() >= n);
        Thread.sleep(300);
        assertEquals(n, printer.pages().size());
        return printer.pages();
    }

    private static int dark(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Counts exactly black pixels only, the colour the printer's pages use for dots.
                n += b.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return n;
    }

    /** Whether a page holds the dots of an image, as the driver sees them (grey at or below 192). */
    private static boolean dotsOf(Bitmap page, Bitmap image) {
        // The page width is the image width rounded up to a multiple of 8: 240 stays 240 and 241
        // becomes 248. Pixels in the padding are not checked.
        if (page.getHeight() != image.getHeight() || page.getWidth() != (image.getWidth() + 7) / 8 * 8) {
            return false;
        }
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getPixel(x, y);
                // The same grey conversion the driver uses; a grey of 192 or less is a dot.
                boolean dot = Utils.toGray(Color.red(p), Color.green(p), Color.blue(p)) <= 192;
                if (dot != (page.getPixel(x, y) == Color.BLACK)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void printerButtonConnectsTheChosenPrinterAndShowsItsBattery() throws Exception {
        // Settings chose the printer settings sheet: its row of the stand-in (BLE) connects, its button disconnects.
        settings("2", "2", "4", "7");
        assertFalse(showsBluetoothOn());
        click(R.id.iv_device_ble);
        Dialog sheet = dialogWith(R.id.lv_show_blelable);
        ListView ble = sheet.findViewById(R.id.lv_show_blelable);
        await("the scan", () -> ble.getAdapter().getCount() == 1);
        // BLE rows need the scan to finish; this test's one paired printer gives one row.
        ble.performItemClick(ble.getAdapter().getView(0, null, ble), 0, 0);
        await("the connection", () -> MainActivity.printerConnState == 1 && showsBluetoothOn() && batteryBars() == 2);
        assertEquals(AddressType.BLE, KMGlobal.getPrintProc().m_printer.getDevice().getAddressType());
        click(R.id.iv_device_ble);
        // With a printer connected the button opens the sheet, whose btn_open disconnects it.
        dialogWith(R.id.btn_open).findViewById(R.id.btn_open).performClick();
        await("the disconnection", () -> MainActivity.printerConnState == 0 && !showsBluetoothOn() && batteryBars() == 0);
        dialogWith(R.id.btn_back).findViewById(R.id.btn_back).performClick();

        // The list of paired printers, the default.
        settings("1", "2", "4", "7");
        connect();
        assertTrue(showsBluetoothOn());
        assertEquals(activity.getString(R.string.connectprintersuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("T10_5A3C", KMGlobal.getPrintProc().getPrinterName());
        assertEquals(AddressType.SPP, KMGlobal.getPrintProc().m_printer.getDevice().getAddressType());
    }

    @Test
    public void printButtonPrintsTheLabelAsManyTimesAsTheCounterSays() throws Exception {
        newLabel("Hello 42");
        connect();
        // Two plus clicks raise the counter to 3 copies.
        click(R.id.iv_number_plus);
        click(R.id.iv_number_plus);
        List<String> counter = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tv_number)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                counter.add(s.toString());
            }
        });
        click(R.id.iv_printing);
        // The print button loses its listener while pages are sent, so a second tap cannot start
        // another run.
        assertFalse(activity.findViewById(R.id.iv_printing).hasOnClickListeners());

        List<StandInPrinter.Page> pages = pages(3);
        await("the countdown", () -> MainActivity.printerConnState == 5);
        // The counter went down once per page, 2, 1, 0, and then back to 1.
        assertEquals(Arrays.asList("2", "1", "0", "1"), counter);
        assertTrue(activity.findViewById(R.id.iv_printing).hasOnClickListeners());
        // The 40x30 mm label at 8 dots/mm, turned a quarter: 240 dots across the head, 320 long.
        assertEquals(240, activity.allBitmap.getWidth());
        assertEquals(320, activity.allBitmap.getHeight());
        for (StandInPrinter.Page page : pages) {
            assertTrue(dotsOf(page.bitmap, activity.allBitmap));
            assertTrue(dark(page.bitmap) > 100);
            // Gap type 2 on every page of the label run.
            assertEquals(2, page.gapType);
        }
        System.out.println("print: 3 pages " + pages.get(0).bitmap.getWidth() + "x" + pages.get(0).bitmap.getHeight()
                + ", dark " + dark(pages.get(0).bitmap) + ", density " + pages.get(0).density + " speed " + pages.get(0).speed);
    }

    @Test
    public void quickPrintSendsOnePageToTheChosenBuffer() throws Exception {
        // size 18: the driver's text layout takes its 16 px dot font
        newLabel("价格标签", 6);
        assertEquals(18, ((BannerAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view))
                .getAdapter()).getData().get(1).entity.getItemFontSize());
        connect();
        Dialog quick = more(R.id.tv_more_quick_print, R.id.btn_confirm_and_print);
        quick.findViewById(R.id.rb_position_two).performClick();
        quick.findViewById(R.id.btn_confirm_and_print).performClick();
        StandInPrinter.Page page = pages(1).get(0);
        // The second position radio button sends the page to buffer 2.
        assertEquals(2, page.buffer);
        // sent with PRINT_DIRECTION 2: the driver turns it half round
        assertTrue(dotsOf(page.bitmap, Utils.bmpRotate(activity.allBitmap, 180)));
        System.out.println("quick: buffer " + page.buffer + ", " + page.bitmap.getWidth() + "x" + page.bitmap.getHeight()
                + ", dark " + dark(page.bitmap));
    }

    @Test
    public void labelBitmapKeepsTheLabelsAlignmentAndAOneDigitWidthIsRead() throws Exception {
        newLabel("Hi");
        RecyclerView pager = activity.findViewById(R.id.recycler_view);
        MainModelEntity label = ((BannerAdapter) pager.getAdapter()).getData().get(1);
        View page = pager.getLayoutManager().findViewByPosition(1);
        // The template's label is centred both ways: dots in each half, across and down.
        Bitmap b = YMJPrint.buildLabelBitmap(label, page, UnitConvert.dip2px(label.entity.getItemFontSize()));
        int w = b.getWidth(), h = b.getHeight();
        assertTrue(MainScreen.darkPixels(Bitmap.createBitmap(b, w / 2, 0, w / 2, h)) > 0);
        assertTrue(MainScreen.darkPixels(Bitmap.createBitmap(b, 0, h / 2, w, h / 2)) > 0);
        label.entity.setItemSize("9x40");
        // A one-digit width is read; with no printer connected, the call ends in the
        // please-connect toast.
        YMJPrint.doPrint(label, page, "0", 8);
        assertEquals(activity.getString(R.string.pleaseconnectprinter), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerPrintIsOneStripOnContinuousPaperWithTheSetDensityAndSpeed() throws Exception {
        connect();
        // a label first, on gap paper with the default settings
        click(R.id.iv_printing);
        // The default settings print the label with gap type 2; the banner that follows must
        // switch to continuous paper.
        assertEquals(2, pages(1).get(0).gapType);

        settings("1", "2", "2", "5");
        Dialog banner = more(R.id.tv_more_banner_print, R.id.btn_superlongtext_print);
        ((EditText) banner.findViewById(R.id.et_get_superlongtext)).setText("开业大吉");
        banner.findViewById(R.id.btn_superlongtext_print).performClick();
        StandInPrinter.Page page = pages(2).get(1);
        assertEquals(0, page.gapType);
        assertEquals(4, page.density);
        assertEquals(1, page.speed);
        assertTrue(dotsOf(page.bitmap, activity.allBitmap));
        // A strip over twice as long as it is wide.
        assertTrue(page.bitmap.getHeight() > 2 * page.bitmap.getWidth());
        System.out.println("banner: " + page.bitmap.getWidth() + "x" + page.bitmap.getHeight() + ", dark "
                + dark(page.bitmap) + ", density " + page.density + " speed " + page.speed + " gap " + page.gapType);
    }

    @Test
    public void textPrintIsOneStripOnContinuousPaperWithTheSetDensityAndSpeed() throws Exception {
        settings("1", "2", "3", "1");
        connect();
        Dialog text = more(R.id.tv_more_text_print, R.id.btn_superlongtext_print);
        ((EditText) text.findViewById(R.id.et_get_superlongtext)).setText("上海浦东新区");
        text.findViewById(R.id.btn_superlongtext_print).performClick();
        StandInPrinter.Page page = pages(1).get(0);
        assertEquals(0, page.gapType);
        assertEquals(1, page.density);
        assertEquals(2, page.speed);
        assertTrue(dotsOf(page.bitmap, activity.allBitmap));
        System.out.println("text: " + page.bitmap.getWidth() + "x" + page.bitmap.getHeight() + ", dark "
                + dark(page.bitmap) + ", density " + page.density + " speed " + page.speed + " gap " + page.gapType);
    }

    @Test
    public void batchPrintsOneLabelPerValue() throws Exception {
        newLabel("Hello 42");
        connect();
        Dialog batch = more(R.id.tv_more_batch_print, R.id.et_batch_text);
        ((EditText) batch.findViewById(R.id.et_batch_text)).setText("A01，A02,A03");
        batch.findViewById(R.id.btn_batch_print).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.iv_printing);
        List<StandInPrinter.Page> pages = pages(3);
        for (int i = 0; i < 3; i++) {
            assertTrue(dark(pages.get(i).bitmap) > 0);
            // Each page differs from the next, so each value changed the drawing.
            assertFalse(pages.get(i).bitmap.sameAs(pages.get((i + 1) % 3).bitmap));
            System.out.println("batch " + i + ": " + pages.get(i).bitmap.getWidth() + "x" + pages.get(i).bitmap.getHeight()
                    + ", dark " + dark(pages.get(i).bitmap));
        }
        // The batch images are used up by the run.
        assertTrue(BuildLabelBmp.batchBitmaps.isEmpty());
    }

    @Test
    public void faultsAreShownAndNoPaperHoldsPrintingUntilThePrinterIsReady() throws Exception {
        connect();
        printer.setLowVoltage(true);
        // Each fault is cleared before the next is set, so the expected toast is the newest one.
        await("the low voltage notice", () -> "打印机电压过低！！".equals(ShadowToast.getTextOfLatestToast()));
        printer.setLowVoltage(false);
        printer.setHeadUnlocked(true);
        await("the print head notice", () -> "打印头未锁定！！".equals(ShadowToast.getTextOfLatestToast()));
        printer.setHeadUnlocked(false);
        printer.setPaperOut(true);
        await("the notice", () -> "打印机缺纸！！".equals(ShadowToast.getTextOfLatestToast()));
        View print = activity.findViewById(R.id.iv_printing);
        // Paper out removes the print button's listener, so the click that follows sends nothing.
        assertFalse(print.hasOnClickListeners());
        print.performClick();
        // Gives any page that was sent anyway time to arrive before the count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, printer.pages().size());

        printer.setPaperOut(false);
        await("the print button", print::hasOnClickListeners);
        click(R.id.iv_printing);
        // The 30 mm label height at 8 dots per mm: 240 dots.
        assertEquals(30 * 8, pages(1).get(0).bitmap.getHeight());
    }

    @Test
    public void aPrinterThatGoesAwayIsConnectedAgainByTheMonitorWhenItIsBack() throws Exception {
        connect();
        // A printer switched off drops the connection; the activity must show state 0, the plain
        // icon and no bars.
        printer.setSwitchedOff(true);
        await("the disconnected state", () -> MainActivity.printerConnState == 0 && !showsBluetoothOn() && batteryBars() == 0);
        assertFalse(KMGlobal.getInstance().isConnected());
        // the monitor's rounds (it checks every 60 s) brought forward: one while the printer is off, one after
        ThreadAutoMonitorPrinter.askConnect();
        await("the failed attempt", () -> MainActivity.printerConnState == 2);

        printer.setSwitchedOff(false);
        // asked again until the monitor takes it: a request made while it winds up the failed round is dropped
        await("the connection again", () -> {
            // Asked again on each poll, because a single request may be dropped.
            ThreadAutoMonitorPrinter.askConnect();
            return MainActivity.printerConnState == 1 && showsBluetoothOn() && batteryBars() == 2;
        });
        click(R.id.iv_printing);
        // One page proves the monitor's connection can print.
        pages(1);
    }

    @Test
    public void textOrAFileSharedInReachesTheBatchBoxOfTheMoreSheet() throws Exception {
        java.io.File file = new java.io.File(activity.getCacheDir(), "codes.txt");
        // Two lines in a shared file become two comma-separated values in the batch box.
        java.nio.file.Files.write(file.toPath(), "8801\n8802".getBytes("UTF-8"));
        Intent sendFile = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file));
        Robolectric.buildActivity(WXQQEntryActivity.class, sendFile).setup();
        Dialog batch = more(R.id.tv_more_batch_print, R.id.et_batch_text);
        assertEquals("8801,8802", ((EditText) batch.findViewById(R.id.et_batch_text)).getText().toString());
        batch.findViewById(R.id.btn_batch_cancel).performClick();

        Intent sendText = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "张三,李四\n王五");
        // For shared text the entry activity finishes once it has passed the text on.
        assertTrue(Robolectric.buildActivity(WXQQEntryActivity.class, sendText).setup().get().isFinishing());
        batch = more(R.id.tv_more_batch_print, R.id.et_batch_text);
        // Commas and newlines alike end up as single ASCII commas.
        assertEquals("张三,李四,王五", ((EditText) batch.findViewById(R.id.et_batch_text)).getText().toString());
    }
}
