/*
 * Runs the printer package's pickers, settings sheet, progress and blocking dialogs and KMGlobal
 * on a plain Activity, against a StandInPrinter paired under a fixed name and address. Native
 * graphics mode gives bitmaps real pixels, both for the printed pages and for the bitmap dialog.
 * setUp resets the package's statics, initialises KMGlobal, and records every printaction
 * broadcast as "action value obj", so that tests can wait on got(...) for connection states.
 * tearDown stops the monitor thread and closes the printer. Waits go through MainScreen.await,
 * which runs the main looper while the package's worker threads run for real.
 */
package com.elnofen.project.printer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrintUserInterfaceStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.elnofen.project.R;
import com.elnofen.stub.printer.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static com.elnofen.project.MainScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer package run as a user would, on a plain Activity with KMGlobal.init, against the
 * stand-in printer (paired, advertising).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterJobsTest {

    private static final String NAME = "T10_5A3C";
    private static final String ADDR = "DC:0D:30:00:00:01";

    private Activity activity;
    private StandInPrinter printer;
    /** "action value obj" of every printaction broadcast KMGlobal sent. */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // The package keeps its state in statics, which outlive a test: start each from none.
        ReflectionHelpers.setStaticField(ThreadAutoMonitorPrinter.class, "thread", null);
        // Set back to 0 along with the other statics, so a sheet opened in this test does not see
        // a count left over from an earlier one.
        ReflectionHelpers.setStaticField(DialogPrinterSetting.class, "ccReg", 0);
        DialogPrintProgress.prStatus = PrintUserInterfaceStatus.READY;

        // The Activity is created and resumed before the location permissions are granted; no
        // picker or scan runs until after both.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        printer = StandInPrinter.pair(NAME, ADDR);
        KMGlobal.getInstance().init(activity, null);

        IntentFilter filter = new IntentFilter();
        // The suffix "progresss" is spelt with three s's here and in the progress test below, so
        // it matches the action the package sends.
        for (String a : new String[]{"connection", "status", "respond", "progresss"}) {
            filter.addAction("com.brabevia.printaction." + a);
        }
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(25) cuts "com.brabevia.printaction.", which is 25 characters, so a
                // connection broadcast with value 2 and no obj becomes "connection 2 null".
                broadcasts.add(intent.getAction().substring(25) + " " + intent.getIntExtra("value", -1)
                        + " " + intent.getStringExtra("obj"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The monitor connects printers by itself, so it is stopped before the printer is closed.
        ThreadAutoMonitorPrinter.stopMonitor();
        KMGlobal.getPrintProc().closePrinter();
    }

    private boolean got(String broadcast) {
        return broadcasts.contains(broadcast);
    }

    private static String connection(PrinterConnStatus s) {
        // Uses the same format as the receiver, with the enum ordinal as the value and no obj.
        return "connection " + s.ordinal() + " null";
    }

    /** The monitor's first round (no printer saved) is over and it sleeps. */
    private static void startMonitorAndLetItSleep() throws Exception {
        ThreadAutoMonitorPrinter.startThread();
        // The monitor thread is read through reflection; TIMED_WAITING means it is in its timed
        // sleep.
        final Thread t = ReflectionHelpers.getStaticField(ThreadAutoMonitorPrinter.class, "thread");
        await("the monitor to sleep", () -> t.getState() == Thread.State.TIMED_WAITING);
    }

    /** Opens the stand-in over SPP as the pickers' worker threads do. */
    private void connectSpp() throws Exception {
        // openPrinter answers at once, but the connection broadcast comes through the main looper,
        // hence the wait.
        assertEquals(PrintResult.IsOK, KMGlobal.getPrintProc().openPrinter(new PrinterDevice(NAME, ADDR, AddressType.SPP)));
        await("the connection broadcast", () -> got(connection(PrinterConnStatus.Connected)));
    }

    /** A 64 x 16 white page with a black bar 8 px wide at x. */
    private static Bitmap page(int x) {
        int[] px = new int[64 * 16];
        for (int i = 0; i < px.length; i++) {
            // Pixels are row-major, so i % 64 is the column; with x = 0, columns 0 to 7 of every
            // row are black.
            px[i] = (i % 64) >= x && (i % 64) < x + 8 ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(px, 64, 16, Bitmap.Config.ARGB_8888);
    }

    private static BluetoothDevice named(String addr, String name) {
        // The address yields a device whose name is set through the shadow, so code that reads
        // device names sees it.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        ((ShadowBluetoothDevice) Shadow.extract(d)).setName(name);
        return d;
    }

    /**
     * Runs show on a thread with no Looper, presses back on the dialog it shows, gives what it returned.
     * Robolectric would close a queue whose loop a quit exception left, which Android does not.
     */
    private static int backKeyOn(Callable<Integer> show) throws Exception {
        // The FutureTask carries the blocking call's return value back out of its thread.
        FutureTask<Integer> task = new FutureTask<>(show);
        // Switched on only for this call and reset in finally, so other tests still fail on
        // uncaught exceptions.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        try {
            new Thread(task).start();
            Dialog dlg = await("the dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
            dlg.onBackPressed();
            // A dialog that does not return within 5 s fails with a TimeoutException.
            return task.get(5, TimeUnit.SECONDS);
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
    }

    private static AlertDialog latestAlert() {
        // Idling first lets dialogs that were posted to the main looper show before the latest one
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sppPickerListsPairedPrintersAndRowClickConnectsThroughMonitor() throws Exception {
        // A paired headset is no printer and stays out of the list.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(headset)).setName("Headset");
        // The headset joins the paired set but must stay out of the list, which is why the count
        // below is 1.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(headset);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
        // The monitor is started and left idle first; after the row click, the connection is
        // expected to come through it.
        startMonitorAndLetItSleep();

        DialogSPPSelect.Show(activity);
        AlertDialog dlg = latestAlert();
        ListView list = (ListView) ((LinearLayout) dlg.findViewById(R.id.bluetoothselectcontent)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(NAME, ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        // Discovery adds a printer found nearby.
        BluetoothDevice found = adapter.getRemoteDevice("DC:0D:30:00:00:02");
        ((ShadowBluetoothDevice) Shadow.extract(found)).setName("T10_9B1E");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        // The ListView is looked up again after the broadcast rather than reusing the earlier
        // reference.
        list = (ListView) ((LinearLayout) dlg.findViewById(R.id.bluetoothselectcontent)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertFalse(dlg.isShowing());
        await("the monitor to connect", () -> got(connection(PrinterConnStatus.Connected)));
        assertTrue(KMGlobal.getPrintProc().isPrinterOpen());
        // The last printer is saved in preferences named after the app, by MAC address and address
        // type.
        SharedPreferences ini = activity.getSharedPreferences(activity.getString(R.string.app_name), 0);
        assertEquals(ADDR, ini.getString("LastPrinterMac", null));
        assertEquals("SPP", ini.getString("LastAddressType", null));
        assertEquals(activity.getString(R.string.connectprintersuccess), ShadowToast.getTextOfLatestToast());

        // Opened again, the picker marks the chosen printer.
        DialogSPPSelect.Show(activity);
        dlg = latestAlert();
        list = (ListView) ((LinearLayout) dlg.findViewById(R.id.bluetoothselectcontent)).getChildAt(0);
        View row = list.getAdapter().getView(0, null, list);
        // Once chosen, the printer's row shows the selected mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_spp_selected).getVisibility());
    }

    @Test
    public void settingsSheetChoicesReachTheNextPage() throws Exception {
        connectSpp();
        DialogPrinterSetting.show(activity);
        Dialog sheet = latestAlert();
        // "断开" on the open button means the sheet shows a connected printer, since connectSpp ran
        // first.
        assertEquals("断开", ((Button) sheet.findViewById(R.id.btn_open)).getText().toString());
        // Pairs of button and item index; every value that reaches the printer is the index minus
        // one, so density item 4 gives 3, speed 2 gives 1, gap 1 gives 0 and quality 2 gives 1.
        int[][] choices = {{R.id.btn_printdensity, 4}, {R.id.btn_printspeed, 2}, {R.id.btn_gaptype, 1},
                {R.id.btn_printquality, 2}};
        for (int[] c : choices) {
            sheet.findViewById(c[0]).performClick();
            // Each button opens a choice list, which is the latest alert, and the item is clicked
            // there.
            shadowOf(latestAlert()).clickOnItem(c[1]);
        }
        assertEquals("打印浓度：3", ((Button) sheet.findViewById(R.id.btn_printdensity)).getText().toString());
        sheet.findViewById(R.id.btn_back).performClick();
        // The back button closes the sheet with the density saved as 3.
        assertEquals(3, activity.getSharedPreferences(activity.getString(R.string.app_name), 0).getInt("PrintDensity", -1));

        KMGlobal g = KMGlobal.getInstance();
        g.preparePrint();
        g.addBitmap(page(0));
        g.startPrint();
        // Waits up to 10 s for one page to arrive.
        assertTrue(printer.awaitPages(1, 10000));
        StandInPrinter.Page p = printer.pages().get(0);
        assertEquals(3, p.density);
        assertEquals(1, p.speed);
        assertEquals(0, p.gapType);
        assertEquals(1, p.quality);
    }

    @Test
    public void printProgressDialogLetsGoOfItsReceiverWhenClosed() {
        Intent progress = new Intent("com.brabevia.printaction.progresss");
        // The receiver count before any dialog; the dialog is shown twice, closed once by its
        // title icon and once by back, and each close must unregister its receiver.
        int before = shadowOf(activity.getApplication()).getReceiversForIntent(progress).size();
        DialogPrintProgress dlg = new DialogPrintProgress();
        dlg.Show(activity, null);
        dlg.m_dlg.findViewById(R.id.title_mainicon).performClick();
        dlg.Show(activity, null);
        dlg.m_dlg.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(activity.getApplication()).getReceiversForIntent(progress).size());
    }

    @Test
    public void blePickerChoosesPrinterAndSheetOpenButtonConnectsIt() throws Exception {
        DialogPrinterSetting.show(activity);
        Dialog sheet = latestAlert();
        sheet.findViewById(R.id.btn_selectBLE).performClick();
        Dialog picker = latestAlert();
        ListView list = picker.findViewById(R.id.listview);
        // The BLE scan fills the list asynchronously.
        await("the scan to list the printer", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        // The sheet shows the chosen printer as name, address in brackets, and "-BLE".
        assertEquals(NAME + "[" + ADDR + "]-BLE", ((TextView) sheet.findViewById(R.id.tv_printer)).getText().toString());

        sheet.findViewById(R.id.btn_open).performClick();
        // The open button connects the chosen BLE device and closes the sheet.
        await("the BLE connection", () -> got(connection(PrinterConnStatus.Connected)) && !sheet.isShowing());
        assertEquals(ADDR, KMGlobal.getPrintProc().m_printer.getDevice().getAddr());
        assertEquals(AddressType.BLE, KMGlobal.getPrintProc().m_printer.getDevice().getAddressType());
    }

    @Test
    public void settingsThePrinterReportsShowOnTheSheet() throws Exception {
        connectSpp();
        DialogPrinterSetting.show(activity);
        Dialog sheet = latestAlert();
        // The values the print flows set before a print; the printer answers with each.
        KMGlobal.getPrintProc().m_printer.setPrintDensity(6);
        KMGlobal.getPrintProc().m_printer.setPrintSpeed(3);
        KMGlobal.getPrintProc().m_printer.setGapType(2);
        Button gap = sheet.findViewById(R.id.btn_gaptype);
        // The gap type is set last, so once its answer shows, the density and speed answers are
        // expected to show too.
        await("the gap type answer", () -> gap.getText().toString().equals("纸张类型：2 间隙纸"));
        assertEquals("打印浓度：6", ((Button) sheet.findViewById(R.id.btn_printdensity)).getText().toString());
        assertEquals("打印速度：3", ((Button) sheet.findViewById(R.id.btn_printspeed)).getText().toString());
    }

    @Test
    public void versionButtonAsksPrinterAndSheetShowsAnswer() throws Exception {
        DialogPrinterSetting.show(activity);
        Dialog sheet = latestAlert();
        sheet.findViewById(R.id.btn_getVersion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no printer open, the version button only shows a toast.
        assertEquals(activity.getString(R.string.pleaseconnectprinter), ShadowToast.getTextOfLatestToast());

        connectSpp();
        printer.setVersion("T10_2_0_B");
        sheet.findViewById(R.id.btn_getVersion).performClick();
        TextView version = sheet.findViewById(R.id.tv_version);
        await("the version", () -> "T10_2_0_B".equals(version.getText().toString()));
    }

    @Test
    public void blockingDialogsReturnWhenTheBackKeyCancelsThem() throws Exception {
        // Cancelling with back makes the prompt return BUTTON_NEGATIVE, the bitmap dialog 0 and
        // the select dialog -1.
        assertEquals(DialogInterface.BUTTON_NEGATIVE, backKeyOn(() -> DialogPrompt.Show(activity, "继续吗？")));
        assertEquals(0, backKeyOn(() -> DialogShowBitmap.Show(activity, page(0))));
        assertEquals(-1, backKeyOn(() -> DialogSelect.ShowSync(activity, "选择", new String[]{"a", "b"}, null)));
    }

    @Test
    public void editDialogsShowTheirValue() {
        DialogEditNum num = new DialogEditNum(activity, "份数", 0);
        num.show();
        assertTrue(num.isShowing());
        DialogEditText text = new DialogEditText(activity, "名称", "标签");
        text.show();
        assertEquals("标签", ((EditText) text.findViewById(R.id.text_content)).getText().toString());
    }

    @Test
    public void bluetoothSwitchedOnForBlePickerListsPrintersAndSheetFollowsConnection() throws Exception {
        ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Bluetooth is off when the BLE picker opens; it is then switched on and the state
        // broadcast is sent by hand, after which the scan must list the printer.
        bt.setEnabled(false);
        DialogPrinterSetting.show(activity);
        Dialog sheet = latestAlert();
        sheet.findViewById(R.id.btn_selectBLE).performClick();
        bt.setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ListView list = latestAlert().findViewById(R.id.listview);
        await("the scan to list the printer", () -> list.getAdapter().getCount() == 1);

        // The connection is made outside the sheet, and the sheet must still switch its open
        // button to "断开".
        connectSpp();
        Button open = sheet.findViewById(R.id.btn_open);
        await("the sheet to show the connection", () -> open.getText().toString().equals("断开"));
    }

    @Test
    public void sppPickerOpenedInAnotherActivityAddsPrintersFoundThere() throws Exception {
        // The picker is shown and cancelled in an Activity that is then finished, before the
        // picker is opened again in a new Activity.
        DialogSPPSelect.Show(activity);
        latestAlert().cancel();
        activity.finish();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(named("DC:0D:30:00:00:02", "T10_9B1E"));
        shadowOf(adapter).setBondedDevices(bonded);

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        DialogSPPSelect.Show(next);
        AlertDialog dlg = latestAlert();
        next.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, named("DC:0D:30:00:00:03", "T10_7C2D")));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((LinearLayout) dlg.findViewById(R.id.bluetoothselectcontent)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
    }
}
