package com.brabevia.kmlib.kmprintSync;

import android.app.Activity;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprinter.KMSimpleCallback;
import com.elnofen.stub.printer.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * KMPrintSync driven as KMGlobal drives it (blocking calls on worker threads, events through the
 * callback), against the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KMPrintSyncTest {

    private static final String NAME = "T10_5A3C";
    private static final String ADDR = "DC:0D:30:00:00:01";

    private StandInPrinter printer;
    private Events events;
    private KMPrintSync sync;

    /** Keeps every event, as KMGlobal's callback would turn it into a broadcast. */
    static class Events extends KMSimpleCallback {
        final List<Object[]> all = new ArrayList<>();

        private synchronized void add(Object... e) {
            all.add(e);
            notifyAll();
        }

        @Override
        public void onConnStateChange(PrinterDevice pdev, PrinterConnStatus s, Object obj) {
            add(s, obj);
        }

        @Override
        public void onPrinterStateChange(PrinterDevice pdev, PrinterStatus s, Object obj) {
            add(s, obj);
        }

        @Override
        public void onPrinterRespond(PrinterDevice pdev, PrinterRespond r, Object obj) {
            add(r, obj);
        }

        @Override
        public void onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress p, Object obj) {
            add(p, obj);
        }

        /** The obj of the first event kind that arrives within 5 s. */
        synchronized Object await(Object kind) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (true) {
                for (Object[] e : all) {
                    if (e[0] == kind) {
                        return e[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no " + kind + " in " + kinds());
                }
                wait(left);
            }
        }

        synchronized List<Object> kinds() {
            List<Object> k = new ArrayList<>();
            for (Object[] e : all) {
                k.add(e[0]);
            }
            return k;
        }
    }

    @Before
    public void setUp() {
        printer = StandInPrinter.pair(NAME, ADDR);
        events = new Events();
        sync = new KMPrintSync(Robolectric.buildActivity(Activity.class).get(), events);
    }

    @After
    public void tearDown() {
        sync.closePrinter();
    }

    /** A 40x16 label: a filled box and a diagonal on white. */
    private static Bitmap label() {
        Bitmap bmp = Bitmap.createBitmap(40, 16, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 2; y < 8; y++) {
            for (int x = 3; x < 20; x++) {
                bmp.setPixel(x, y, Color.BLACK);
            }
        }
        for (int i = 0; i < 16; i++) {
            bmp.setPixel(22 + i, i, Color.DKGRAY);
        }
        return bmp;
    }

    /** Like DialogPrintProgress: the page is sent from a worker thread. */
    private boolean printOnWorker(final Bitmap bmp, final Bundle bundle) throws InterruptedException {
        final boolean[] ok = new boolean[1];
        Thread t = new Thread(() -> ok[0] = sync.m_printer.printSynchronous(bmp, bundle));
        t.start();
        t.join(10000);
        return ok[0];
    }

    private static void assertSameDots(Bitmap sent, Bitmap printed) {
        for (int y = 0; y < printed.getHeight(); y++) {
            for (int x = 0; x < printed.getWidth(); x++) {
                boolean dark = x < sent.getWidth() && y < sent.getHeight() && Color.red(sent.getPixel(x, y)) < 128;
                assertEquals("dot " + x + "," + y, dark, printed.getPixel(x, y) == Color.BLACK);
            }
        }
    }

    @Test
    public void sppOpenAndPrintPage() throws Exception {
        assertEquals(PrintResult.IsOK, sync.openPrinter(new PrinterDevice(NAME, ADDR, AddressType.SPP)));
        assertTrue(sync.isPrinterOpen());
        assertEquals(NAME, events.await(PrinterConnStatus.Connected));
        assertEquals(PrinterStatus.IsOK, sync.getPrinterStatus());

        sync.m_printer.setGapType(0);
        assertEquals(0, events.await(PrinterRespond.GAPTYPE));
        Bundle bundle = new Bundle();
        bundle.putInt("BUFFER_INDEX", 0);
        bundle.putInt("PRINT_DENSITY", 4);
        bundle.putInt("PAGE_IDX", 3);
        Bitmap bmp = label();
        assertTrue(printOnWorker(bmp, bundle));

        List<StandInPrinter.Page> pages = printer.pages();
        assertEquals(1, pages.size());
        StandInPrinter.Page page = pages.get(0);
        assertEquals(16, page.bitmap.getHeight());
        assertSameDots(bmp, page.bitmap);
        assertEquals(4, page.density);
        assertEquals(0, page.gapType);
        assertEquals(3, page.speed);
        assertEquals(0, page.buffer);
        assertEquals(3, events.await(PrintProgress.StartCopy));
        assertEquals(3, events.await(PrintProgress.Success));
        assertTrue(events.kinds().contains(PrinterConnStatus.Printing));
    }

    @Test
    public void closeThenReopenOverSpp() throws Exception {
        PrinterDevice dev = new PrinterDevice(NAME, ADDR, AddressType.SPP);
        assertEquals(PrintResult.IsOK, sync.openPrinter(dev));
        sync.closePrinter();
        assertFalse(sync.isPrinterOpen());
        assertEquals(PrinterConnStatus.Disconnected, sync.m_printer.getPrinterConnStatus());

        sync.setPrinter(dev);
        assertEquals(PrintResult.IsOK, sync.openPrinter());
        assertTrue(printOnWorker(label(), new Bundle()));
        assertEquals(1, printer.pages().size());
    }

    @Test
    public void printDirectionTurnsThePage() throws Exception {
        assertEquals(PrintResult.IsOK, sync.openPrinter(new PrinterDevice(NAME, ADDR, AddressType.SPP)));
        Bundle bundle = new Bundle();
        bundle.putInt("PRINT_DIRECTION", 1);
        Bitmap bmp = label();
        assertTrue(printOnWorker(bmp, bundle));
        Bitmap page = printer.pages().get(0).bitmap;
        assertEquals(40, page.getHeight());
        Matrix turn = new Matrix();
        turn.postRotate(90);
        assertSameDots(Bitmap.createBitmap(bmp, 0, 0, 40, 16, turn, false), page);
    }

    @Test
    public void batteryAndVersionThroughCallback() throws Exception {
        printer.setBattery(3);
        printer.setVersion("T10_2_4_B");
        assertEquals(PrintResult.IsOK, sync.openPrinter(new PrinterDevice(NAME, ADDR, AddressType.SPP)));

        sync.m_printer.QueryBattery();
        assertEquals(Integer.valueOf(3), events.await(PrinterRespond.BATTERY));
        assertEquals("T10_2_4_B", sync.m_printer.QueryVersionSync());
        assertEquals("T10_2_4_B", events.await(PrinterRespond.VERSION));
    }

    @Test
    public void noPaperStopsPrinting() throws Exception {
        assertEquals(PrintResult.IsOK, sync.openPrinter(new PrinterDevice(NAME, ADDR, AddressType.SPP)));
        printer.setPaperOut(true);
        assertEquals(35, events.await(PrinterStatus.KMIP_NOPAPER));
        assertEquals(PrinterStatus.KMIP_NOPAPER, sync.m_printer.QueryStatusSync());

        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_IDX", 2);
        assertFalse(printOnWorker(label(), bundle));
        assertEquals(2, events.await(PrintProgress.Failed));
        assertTrue(printer.pages().isEmpty());

        printer.setPaperOut(false);
        assertEquals(PrinterStatus.IsOK, sync.m_printer.QueryStatusSync());
        assertTrue(printOnWorker(label(), bundle));
    }

    @Test
    public void addressThatDoesNotAnswerEndsInConnectFail() {
        PrintResult r = sync.openPrinter(new PrinterDevice("T10_0000", "DC:0D:30:00:00:99", AddressType.SPP));
        assertNotEquals(PrintResult.IsOK, r);
        assertFalse(sync.isPrinterOpen());
        List<Object> kinds = events.kinds();
        assertEquals(PrinterConnStatus.ConnectFail, kinds.get(kinds.size() - 1));
        assertTrue(printer.pages().isEmpty());
    }

    @Test
    public void bleScanOpenAndPrint() throws Exception {
        final PrinterBLE ble = PrinterBLE.getInstance();
        ble.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ble.addDevice(new PrinterDevice(result.getDevice(), result.getRssi()));
            }
        };
        ble.scan();
        ble.stopSearch();
        assertEquals(1, ble.bleDevicelist.size());
        PrinterDevice found = ble.bleDevicelist.get(0);
        assertEquals(ADDR, ble.bleDeviceaddrs.get(0));

        assertEquals(PrintResult.IsOK, sync.openPrinter(new PrinterDevice(found.getName(), found.getAddr(), AddressType.BLE)));
        Bitmap bmp = label();
        assertTrue(printOnWorker(bmp, new Bundle()));
        assertEquals(1, printer.pages().size());
        assertSameDots(bmp, printer.pages().get(0).bitmap);
    }
}
