/*
 * Drives one T10 printer over a Bluetooth link. open() builds the link, pairing an SPP device
 * first, and counts the connection as made only once the printer answers a status request; close()
 * or a broken link clears it again. Outgoing bytes all pass through send(), one array at a time
 * under writeLock. Incoming bytes are cut into packages on the link's own thread and handed to
 * onPackage, which updates the shared status and device record, calls the callback, and stores the
 * package in the replies map. The blocking calls clear a reply code in that map, send, then wait
 * on the map until that code appears or the time runs out.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A T10 printer on a Bluetooth link: an RFCOMM socket (AddressType.SPP) or GATT (AddressType.BLE).
 * The blocking calls (open, printSynchronous, Query...Sync) wait for the printer's reply on the
 * calling thread; replies are read by the link (a reader thread, or the GATT callbacks), so any
 * thread may call them. Every change is reported through the IKMPrinterCallback, on the thread
 * where it happens. Framing and codes: see T10Package.
 */
public class T10Printer {

    private static final String TAG = "T10Printer";
    /** The serial port profile. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * asks the printer to send notifications.
     */
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** Printable width in dots: 48 mm at 8 dots per mm. */
    static final int PRINT_WIDTH = 384;
    /** Lines over which package 37 averages the line load. */
    static final int LOAD_WINDOW = 24;
    /**
     * Milliseconds to wait for a status or version reply, and for each single GATT step or written
     * piece.
     */
    static final long REPLY_TIMEOUT = 3000;
    /**
     * Milliseconds to wait for PAGE_END after the last block of a page has been handed to the
     * link.
     */
    static final long PAGE_TIMEOUT = 20000;
    /**
     * Milliseconds each for the GATT connection and for service discovery.
     */
    static final long CONNECT_TIMEOUT = 8000;
    /**
     * Milliseconds to wait for pairing to finish.
     */
    static final long BOND_TIMEOUT = 30000;
    /** Bytes handed to the link at a time while a page is sent; a cancel is seen between blocks. */
    private static final int SEND_BLOCK = 1024;

    /**
     * Used for connectGatt; the application's context, or KMApplication's when null is passed.
     */
    private final Context context;
    /**
     * May be null; every report checks it first.
     */
    private final IKMPrinterCallback callback;
    /**
     * Shared record of the current printer, guarded by synchronizing on itself; callers and
     * callbacks only ever get clones.
     */
    private final PrinterDevice device = new PrinterDevice();

    /**
     * Null while closed. Set only by open, and cleared under this object's monitor by close or
     * linkLost, so a given link is cleared only once.
     */
    private volatile Link link;
    private volatile PrinterConnStatus connStatus = PrinterConnStatus.Disconnected;
    private volatile PrinterStatus status = PrinterStatus.Other;
    /**
     * Set from any thread by CanelPrint and read by printSynchronous before each block is sent.
     */
    private volatile boolean cancel;
    /**
     * -1 means not set, so printSynchronous takes the bundle's value instead.
     */
    private int density = -1;
    private int speed = -1;
    private int gapType = -1;

    /**
     * Keeps two open calls from running at once.
     */
    private final Object openLock = new Object();
    /**
     * Keeps the byte arrays of concurrent senders from interleaving on the link.
     */
    private final Object writeLock = new Object();
    /**
     * Latest package of each code from the printer, guarded by itself; waiters are woken through
     * its monitor.
     */
    private final Map<Byte, T10Package.T10DataPackage> replies = new HashMap<Byte, T10Package.T10DataPackage>();
    private final Object bondLock = new Object();
    /**
     * Null while pairing is still undecided; set by notifyWait.
     */
    private Boolean bondResult;

    public T10Printer(Context context, IKMPrinterCallback callback) {
        // The application context is kept, not the one passed.
        this.context = context == null ? KMApplication.getApplication() : context.getApplicationContext();
        this.callback = callback;
    }

    public void setDevice(PrinterDevice dev) {
        synchronized (device) {
            device.assign(dev);
        }
    }

    public PrinterDevice getDevice() {
        synchronized (device) {
            return device.clone();
        }
    }

    /**
     * Needs both a link and a Connected or Printing state, so a link still being opened
     * (Connecting) does not count.
     */
    public boolean isOpen() {
        return link != null && (connStatus == PrinterConnStatus.Connected || connStatus == PrinterConnStatus.Printing);
    }

    /**
     * Connects to dev and asks its status; IsOK once it answers. An open link to the same printer
     * is kept, one to another printer is closed first.
     */
    public PrintResult open(PrinterDevice dev) {
        // Steps: check the device, keep or close the current link, record the new device, report
        // Connecting, build the link, then ask for the status. Every failure after Connecting goes
        // through fail and reports ConnectFail.
        synchronized (openLock) {
            if (dev == null || dev.getAddressType() == AddressType.None) {
                return PrintResult.ERR_NOPRINTER;
            }
            if (isOpen()) {
                PrinterDevice cur = getDevice();
                // Same address and link type: the open link is kept and nothing is reported.
                if (cur.getAddr().equals(dev.getAddr()) && cur.getAddressType() == dev.getAddressType()) {
                    return PrintResult.IsOK;
                }
                close();
            }
            synchronized (device) {
                // The record is replaced before connecting, so the Connecting callback already
                // carries the new device.
                device.assign(new PrinterDevice(dev.getName(), dev.getAddr(), dev.getAddressType()));
            }
            status = PrinterStatus.Other;
            setConnStatus(PrinterConnStatus.Connecting);

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                return fail(PrintResult.ERR_BTADAPTER);
            }
            BluetoothDevice bt;
            try {
                // getRemoteDevice throws IllegalArgumentException for an address it cannot parse.
                bt = adapter.getRemoteDevice(dev.getAddr());
            } catch (IllegalArgumentException e) {
                return fail(PrintResult.ERR_BTNOFOUND);
            }
            Link l;
            try {
                if (dev.getAddressType() == AddressType.SPP) {
                    // Discovery is stopped before the RFCOMM connection, as Android advises, since
                    // discovery slows connecting.
                    adapter.cancelDiscovery();
                    if (!bond(bt)) {
                        return fail(PrintResult.ERR_BTNOFOUND);
                    }
                    l = new SppLink(bt);
                } else {
                    l = new BleLink(bt);
                }
            } catch (IOException e) {
                Clog.i(TAG, "connect " + dev.getAddr() + ": " + e.getMessage());
                return fail(PrintResult.NoRespond);
            }
            // Must be set before the request: send writes through this field, and awaitReply gives
            // up as soon as it is null.
            link = l;
            if (request(T10Package.STATUS, null, T10Package.STATUS, REPLY_TIMEOUT) == null) {
                // Cleared before closing, so the link's own linkLost call finds another link and
                // reports nothing; fail reports ConnectFail instead.
                link = null;
                l.close();
                return fail(PrintResult.NoRespond);
            }
            setConnStatus(PrinterConnStatus.Connected);
            return PrintResult.IsOK;
        }
    }

    private PrintResult fail(PrintResult result) {
        setConnStatus(PrinterConnStatus.ConnectFail);
        return result;
    }

    /** Pairs with bt when it is not yet paired; the app's bond receiver calls notifyWait. */
    private boolean bond(BluetoothDevice bt) {
        if (bt.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        // Cleared before createBond, so a result left over from an earlier pairing is not taken
        // for this one.
        synchronized (bondLock) {
            bondResult = null;
        }
        // createBond returning false means pairing could not start, and the wait is skipped.
        if (!bt.createBond()) {
            return false;
        }
        long end = System.currentTimeMillis() + BOND_TIMEOUT;
        synchronized (bondLock) {
            // Wakes every 500 ms to check the bond state, so the wait also ends when notifyWait is
            // never called. With BOND_TIMEOUT at 30000 that is at most about 60 wakeups.
            while (bt.getBondState() != BluetoothDevice.BOND_BONDED && bondResult == null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    bondLock.wait(Math.min(left, 500));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // A notifyWait(false) ends the wait early, and the result is then false unless the device
        // is bonded by then.
        return bt.getBondState() == BluetoothDevice.BOND_BONDED || Boolean.TRUE.equals(bondResult);
    }

    /** The result of pairing, from the ACTION_BOND_STATE_CHANGED receiver: true when bonded. */
    public void notifyWait(boolean bonded) {
        synchronized (bondLock) {
            bondResult = bonded;
            bondLock.notifyAll();
        }
    }

    public void close() {
        Link l;
        synchronized (this) {
            // Taken and cleared under the monitor, so close and linkLost never both handle the
            // same link.
            l = link;
            link = null;
        }
        // Nothing open: no Disconnected is reported.
        if (l == null) {
            return;
        }
        // Closed outside the monitor: the reader thread's own linkLost takes that monitor while
        // SppLink.close waits for the thread to end.
        l.close();
        setConnStatus(PrinterConnStatus.Disconnected);
    }

    /** The link broke without close(): reported as Disconnected. */
    private void linkLost(Link l) {
        synchronized (this) {
            // A link already closed, or replaced by a newer one, is ignored, so each link reports
            // Disconnected at most once.
            if (link != l) {
                return;
            }
            link = null;
        }
        l.close();
        setConnStatus(PrinterConnStatus.Disconnected);
    }

    private void setConnStatus(PrinterConnStatus s) {
        // The field is updated first, then the device record under its lock; the callback gets a
        // clone and runs outside the lock, so it may call back into this object.
        connStatus = s;
        PrinterDevice dev;
        synchronized (device) {
            device.setConnStatus(s);
            dev = device.clone();
        }
        if (callback != null) {
            callback.onConnStateChange(dev, s, dev.getName());
        }
    }

    private void setStatus(PrinterStatus s, int code) {
        status = s;
        PrinterDevice dev;
        synchronized (device) {
            device.setstatus(s);
            dev = device.clone();
        }
        if (callback != null) {
            callback.onPrinterStateChange(dev, s, code);
        }
    }

    private void respond(PrinterRespond respond, Object obj) {
        if (callback != null) {
            callback.onPrinterRespond(getDevice(), respond, obj);
        }
    }

    private void progress(Bitmap bmp, PrintProgress p, int page) {
        if (callback != null) {
            callback.onPrintProgress(getDevice(), bmp, p, page);
        }
    }

    /** A package from the printer. */
    private void onPackage(T10Package.T10DataPackage pkg) {
        // First param of the package, or -1 when it has none.
        int value = pkg.param(0, -1);
        switch (pkg.code) {
            case T10Package.STATUS:
            case T10Package.STATUS_REPORT:
                setStatus(PrinterStatus.fromT10(value), value);
                break;
            case T10Package.PAGE_END:
                // Reports only when the page's status differs from the last one, so a page ending
                // in the current state raises no extra state change.
                if (PrinterStatus.fromT10(value) != status) {
                    setStatus(PrinterStatus.fromT10(value), value);
                }
                break;
            case T10Package.BATTERY:
                synchronized (device) {
                    device.setbattery(value);
                }
                respond(PrinterRespond.BATTERY, value);
                break;
            case T10Package.VERSION:
                String version = new String(pkg.data, Charset.forName("US-ASCII"));
                synchronized (device) {
                    device.setVersion(version);
                }
                respond(PrinterRespond.VERSION, version);
                break;
            case T10Package.DENSITY:
                respond(PrinterRespond.DENSITY, value);
                break;
            case T10Package.SPEED:
                respond(PrinterRespond.SPEED, value);
                break;
            case T10Package.QUALITY:
                respond(PrinterRespond.QUALITY, value);
                break;
            case T10Package.GAP_TYPE:
                respond(PrinterRespond.GAPTYPE, value);
                break;
            default:
                break;
        }
        // Every package is stored, handled or not, after its callbacks have run, so a waiter wakes
        // only once the device record is updated; a later package of the same code replaces an
        // earlier one.
        synchronized (replies) {
            replies.put(pkg.code, pkg);
            replies.notifyAll();
        }
    }

    private boolean send(byte[] bytes) {
        synchronized (writeLock) {
            Link l = link;
            if (l == null) {
                return false;
            }
            try {
                l.write(bytes);
                return true;
            } catch (IOException e) {
                Clog.i(TAG, "write: " + e.getMessage());
                // A write error counts as a lost link; the caller only sees false.
                linkLost(l);
                return false;
            }
        }
    }

    private boolean send(byte code, int[] params) {
        // generateDataPackage returns null only for more than 255 params or 65535 data bytes; here
        // there is no data and at most one param.
        return send(T10Package.T10DataPackage.generateDataPackage(params, code, null).toBytes());
    }

    /** Sends code and waits for a package replyCode; null when none came in time. */
    private T10Package.T10DataPackage request(byte code, int[] params, byte replyCode, long timeout) {
        synchronized (replies) {
            // The old reply is dropped before sending, not after, so an answer that comes back
            // quickly is not lost.
            replies.remove(replyCode);
        }
        if (!send(code, params)) {
            return null;
        }
        return awaitReply(replyCode, timeout);
    }

    private T10Package.T10DataPackage awaitReply(byte replyCode, long timeout) {
        // Waits in slices of at most 100 ms so a link closed meanwhile ends the wait soon. With
        // REPLY_TIMEOUT 3000 and no answer, it returns null after about 3000 ms.
        long end = System.currentTimeMillis() + timeout;
        synchronized (replies) {
            while (!replies.containsKey(replyCode)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || link == null) {
                    return null;
                }
                try {
                    replies.wait(Math.min(left, 100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            // Removed on the way out, so each reply is taken by one waiter only.
            return replies.remove(replyCode);
        }
    }

    public PrinterConnStatus getPrinterConnStatus() {
        return connStatus;
    }

    /** The last status the printer reported; Other when none yet. */
    public PrinterStatus getPrinterStatus() {
        return status;
    }

    /** Asks the printer; NoRespond when no printer is open, TIMEOUT when it does not answer. */
    public PrinterStatus QueryStatusSync() {
        if (!isOpen()) {
            return PrinterStatus.NoRespond;
        }
        T10Package.T10DataPackage reply = request(T10Package.STATUS, null, T10Package.STATUS, REPLY_TIMEOUT);
        if (reply == null) {
            return PrinterStatus.TIMEOUT;
        }
        // -1 is passed to fromT10 when the reply has no param.
        return PrinterStatus.fromT10(reply.param(0, -1));
    }

    /** The printer's firmware version; null when it does not answer. */
    public String QueryVersionSync() {
        if (!isOpen()) {
            return null;
        }
        T10Package.T10DataPackage reply = request(T10Package.VERSION, null, T10Package.VERSION, REPLY_TIMEOUT);
        return reply == null ? null : new String(reply.data, Charset.forName("US-ASCII"));
    }

    /** The level comes back through onPrinterRespond(BATTERY, Integer). */
    public void QueryBattery() {
        if (isOpen()) {
            // Nothing waits for the answer; it arrives through onPackage.
            send(T10Package.BATTERY, null);
        }
    }

    /**
     * Kept for the pages that follow, and sent now when a printer is open; the printer answers
     * with the value in force (onPrinterRespond(DENSITY, Integer)).
     */
    public void setPrintDensity(int value) {
        // Kept even while closed, and then used by the next printSynchronous.
        density = value;
        if (isOpen()) {
            send(T10Package.DENSITY, new int[]{value});
        }
    }

    public void setPrintSpeed(int value) {
        speed = value;
        if (isOpen()) {
            send(T10Package.SPEED, new int[]{value});
        }
    }

    public void setGapType(int value) {
        gapType = value;
        if (isOpen()) {
            send(T10Package.GAP_TYPE, new int[]{value});
        }
    }

    /** Stops the page being sent by printSynchronous. */
    public void CanelPrint() {
        cancel = true;
    }

    /**
     * Prints one page and waits until the printer has printed it. Density, speed and gap type are
     * the values set through the setters, else the bundle's PRINT_DENSITY, PRINT_SPEED, GAP_TYPE (a
     * value below 0 leaves the printer's own): the app sets them for each job, and the bundle's come
     * from KMGlobal's copy of the printer's answers, which reaches it only after the page is begun.
     * Reads from the bundle PRINT_QUALITY, PRINT_DIRECTION (1/90, 2/180, 3/270), BUFFER_INDEX (the
     * printer buffer) and PAGE_IDX (the page number reported with the progress, 1 when absent).
     */
    public boolean printSynchronous(Bitmap bmp, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Page number used in every progress report of this call, failures included.
        int page = bundle.getInt("PAGE_IDX", 1);
        if (bmp == null || !isOpen()) {
            progress(bmp, PrintProgress.Failed, page);
            return false;
        }
        // A setter's value is used when it is 0 or more; otherwise the bundle's, with -1 when the
        // bundle has none.
        TaskDataT10 task = new TaskDataT10(bmp, density >= 0 ? density : bundle.getInt("PRINT_DENSITY", -1),
                speed >= 0 ? speed : bundle.getInt("PRINT_SPEED", -1), bundle.getInt("PRINT_QUALITY", -1),
                gapType >= 0 ? gapType : bundle.getInt("GAP_TYPE", -1), -1, -1, -1, -1, bundle.getInt("PRINT_DIRECTION", 0), -1, -1);
        // Builds the whole page as packages, 384 dots wide, averaging the load over 24 lines; null
        // means the page could not be built.
        List packages = task.buildPageData(PRINT_WIDTH, LOAD_WINDOW);
        if (packages == null) {
            progress(bmp, PrintProgress.Failed, page);
            return false;
        }
        // Cleared before sending, so a cancel from an earlier page does not stop this one.
        cancel = false;
        progress(bmp, PrintProgress.StartCopy, page);
        setConnStatus(PrinterConnStatus.Printing);
        // A PAGE_END left from an earlier page is dropped before the first block goes out, so the
        // wait below only takes this page's.
        synchronized (replies) {
            replies.remove(T10Package.PAGE_END);
        }
        // Room for two blocks, since a single package can push the buffer past SEND_BLOCK.
        ByteArrayOutputStream out = new ByteArrayOutputStream(SEND_BLOCK * 2);
        int buffer = bundle.getInt("BUFFER_INDEX", -1);
        // The buffer choice goes into the first block, ahead of the page packages.
        if (buffer >= 0) {
            T10Package.T10DataPackage.generateDataPackage(new int[]{buffer}, T10Package.BUFFER, null).writeTo(out);
        }
        boolean sent = true;
        // Packages are gathered until there are at least 1024 bytes or the last one is added, then
        // sent together. For example, 50-byte packages are sent 21 at a time (1050 bytes). A
        // cancel or a failed send ends the loop before the next block.
        for (int i = 0; i < packages.size() && sent; i++) {
            ((T10Package.T10DataPackage) packages.get(i)).writeTo(out);
            if (out.size() >= SEND_BLOCK || i == packages.size() - 1) {
                sent = !cancel && send(out.toByteArray());
                out.reset();
            }
        }
        T10Package.T10DataPackage reply = null;
        if (sent) {
            reply = awaitReply(T10Package.PAGE_END, PAGE_TIMEOUT);
        } else if (cancel) {
            send(T10Package.PAGE_ABORT, null);
        }
        // Back to Connected only while the link is still open; a lost link has already reported
        // Disconnected.
        if (isOpen()) {
            setConnStatus(PrinterConnStatus.Connected);
        }
        // Success only when PAGE_END came in time with status 0.
        if (reply == null || reply.param(0, -1) != 0) {
            progress(bmp, PrintProgress.Failed, page);
            return false;
        }
        progress(bmp, PrintProgress.Success, page);
        return true;
    }

    private interface Link {
        void write(byte[] bytes) throws IOException;

        void close();
    }

    /** RFCOMM socket with the serial port UUID; a reader thread takes the printer's packages. */
    private class SppLink implements Link, Runnable {

        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        private final Thread reader;

        SppLink(BluetoothDevice bt) throws IOException {
            // An RFCOMM socket for the serial port profile UUID.
            socket = bt.createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                // connect blocks until the connection is made or fails; on failure the socket is
                // closed and the IOException reaches open, which reports NoRespond.
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            // Started only once both streams exist; as a daemon it does not keep the process
            // alive.
            reader = new Thread(this, "T10 SPP reader");
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            out.write(bytes);
            // Flushed so each block leaves at once.
            out.flush();
        }

        @Override
        public void run() {
            // One Reader per connection, so a package split across reads is joined again.
            T10Package.Reader packages = new T10Package.Reader();
            byte[] buf = new byte[512];
            try {
                int n;
                // Ends on end of stream, or by IOException when the socket is closed.
                while ((n = in.read(buf)) > 0) {
                    for (T10Package.T10DataPackage pkg : packages.feed(buf, 0, n)) {
                        onPackage(pkg);
                    }
                }
            } catch (IOException e) {
                Clog.i(TAG, "read: " + e.getMessage());
            }
            // After close() the link field is already null, so this reports nothing more.
            linkLost(this);
        }

        @Override
        public void close() {
            try {
                // The socket is closed before joining, which makes the reader's blocked read throw
                // so the thread can end; the join is skipped when close runs on the reader itself,
                // which cannot wait for its own end.
                out.close();
            } catch (IOException ignored) {
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (Thread.currentThread() != reader) {
                try {
                    reader.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * GATT: writes go to the first characteristic that can be written, in pieces of
     * PrinterBLE.BLEPCKSIZEUSED bytes with PrinterBLE.BLEPRINTDELAY ms between them; the printer's
     * packages come as notifications of the first characteristic that notifies.
     */
    private class BleLink extends BluetoothGattCallback implements Link {

        /**
         * done is released by each one-step GATT callback and drained before each step, so a
         * leftover permit is not taken for the step's completion.
         */
        private final Semaphore connected = new Semaphore(0);
        private final Semaphore done = new Semaphore(0);
        private final T10Package.Reader packages = new T10Package.Reader();
        /**
         * Set on disconnect or close; await then returns false even when a permit was taken.
         */
        private volatile boolean lost;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic writeChar;

        BleLink(BluetoothDevice bt) throws IOException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The transport-selecting overload of connectGatt exists from API 23 (M) on.
                gatt = bt.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = bt.connectGatt(context, false, this);
            }
            if (gatt == null) {
                throw new IOException("no GATT");
            }
            try {
                // A disconnect also releases this semaphore, but lost makes await return false.
                if (!await(connected, CONNECT_TIMEOUT)) {
                    throw new IOException("no answer");
                }
                done.drainPermits();
                if (!gatt.discoverServices() || !await(done, CONNECT_TIMEOUT)) {
                    throw new IOException("no services");
                }
                BluetoothGattCharacteristic notifyChar = null;
                // Takes the first writable and the first notifying characteristic, in the order
                // the services and characteristics are returned.
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        int props = c.getProperties();
                        if (writeChar == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            writeChar = c;
                        }
                        if (notifyChar == null && (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            notifyChar = c;
                        }
                    }
                }
                // setCharacteristicNotification only enables notifications on the phone; the
                // descriptor write below asks the printer to send them.
                if (writeChar == null || notifyChar == null || !gatt.setCharacteristicNotification(notifyChar, true)) {
                    throw new IOException("not a printer service");
                }
                BluetoothGattDescriptor ccc = notifyChar.getDescriptor(CCC_UUID);
                if (ccc != null) {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    done.drainPermits();
                    if (gatt.writeDescriptor(ccc)) {
                        // Waits up to REPLY_TIMEOUT for onDescriptorWrite, and goes on either way.
                        await(done, REPLY_TIMEOUT);
                    }
                }
                // 20 is the default ATT MTU of 23 less the 3-byte header; it is set before asking,
                // so an unanswered or refused MTU request leaves it at 20.
                PrinterBLE.BLEPCKSIZEUSED = 20;
                done.drainPermits();
                // A granted MTU makes onMtuChanged set the piece size to mtu - 3; for example, MTU
                // 185 gives 182-byte pieces.
                if (gatt.requestMtu(PrinterBLE.BLEPCKSIZENEED + 3)) {
                    await(done, REPLY_TIMEOUT);
                }
            } catch (IOException e) {
                // Any failure disconnects and closes the GATT before passing the error on.
                close();
                throw e;
            }
        }

        private boolean await(Semaphore s, long timeout) throws IOException {
            try {
                // False when the time ran out or the link was lost; an interrupt keeps the
                // thread's flag and becomes an IOException.
                return s.tryAcquire(timeout, TimeUnit.MILLISECONDS) && !lost;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected.release();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // lost is set before the releases, so each woken waiter sees it and gives up at
                // once.
                lost = true;
                connected.release();
                done.release();
                // During the constructor this link is not yet the current one, so linkLost reports
                // nothing.
                linkLost(this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            done.release();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            done.release();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The piece size is changed only when the request succeeded; done is released
                // either way.
                PrinterBLE.BLEPCKSIZEUSED = mtu - 3;
            }
            done.release();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Released whatever the status, so a write is seen as done when the callback comes.
            done.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            if (value == null) {
                return;
            }
            // A notification may hold part of a package, or several; the Reader joins and splits
            // them.
            for (T10Package.T10DataPackage pkg : packages.feed(value, 0, value.length)) {
                onPackage(pkg);
            }
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            // At least 1 so a zero size cannot stall the loop. A 1024-byte block with 20-byte
            // pieces goes as 51 pieces of 20 and one of 4, one write at a time, each awaiting
            // onCharacteristicWrite.
            int size = Math.max(PrinterBLE.BLEPCKSIZEUSED, 1);
            for (int pos = 0; pos < bytes.length; pos += size) {
                byte[] piece = new byte[Math.min(size, bytes.length - pos)];
                System.arraycopy(bytes, pos, piece, 0, piece.length);
                writeChar.setValue(piece);
                done.drainPermits();
                if (!gatt.writeCharacteristic(writeChar) || !await(done, REPLY_TIMEOUT)) {
                    throw new IOException("write failed");
                }
                // The delay falls only between pieces, not after the last.
                if (PrinterBLE.BLEPRINTDELAY > 0 && pos + size < bytes.length) {
                    try {
                        Thread.sleep(PrinterBLE.BLEPRINTDELAY);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted");
                    }
                }
            }
        }

        @Override
        public void close() {
            // lost is set first so any await still running returns false.
            lost = true;
            gatt.disconnect();
            gatt.close();
        }
    }
}
