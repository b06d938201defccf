// Stand-in for the Bluetooth label printer (a T10, framing of T10Package), played over Robolectric's Bluetooth shadows.
/*
 * Usage: StandInPrinter p = StandInPrinter.pair("T10_5A3C", "DC:0D:30:00:00:01");  // Bluetooth on, printer paired
 *   (SPP socket) and advertising (BLE scan, GATT); the app opens it as AddressType.SPP or BLE and prints.
 *   p.awaitPages(1, 5000); Page pg = p.pages().get(0); pg.bitmap, pg.density, pg.speed, pg.gapType, pg.buffer
 *   p.setPaperOut(true) / p.setLowVoltage(true) / p.setHeadUnlocked(true) / p.setBattery(3) / p.setVersion("..")
 *   change what it reports;
 *   p.setSwitchedOff(true) drops the SPP link and refuses connections until setSwitchedOff(false).
 *   One SPP printer at a time (one shadow socket).
 */
package com.elnofen.stub.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import com.brabevia.kmlib.kmcommon.bluetooth.T10Package;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StandInPrinter {

    /** One printed page, with the settings in force when it was printed. */
    public static class Page {
        public final Bitmap bitmap;
        public final int density;
        public final int speed;
        public final int quality;
        public final int gapType;
        /** Printer buffer it was sent to; -1 when none was named. */
        public final int buffer;

        Page(Bitmap bitmap, int density, int speed, int quality, int gapType, int buffer) {
            this.bitmap = bitmap;
            this.density = density;
            this.speed = speed;
            this.quality = quality;
            this.gapType = gapType;
            this.buffer = buffer;
        }
    }

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String addr;
    private final BluetoothDevice device;
    private final List<Page> pages = new ArrayList<Page>();

    private volatile boolean paperOut;
    private volatile boolean lowVoltage;
    private volatile boolean headUnlocked;
    private volatile boolean switchedOff;
    private volatile int battery = 6;
    private volatile String version = "T10_1_0_A";
    private volatile int density = 6;
    private volatile int speed = 3;
    private volatile int quality = 0;
    private volatile int gapType = 2;

    private int nextBuffer = -1;
    private PageBuilder page;
    private volatile Channel channel;

    private StandInPrinter(String name, String addr) {
        this.name = name;
        this.addr = addr;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        device = adapter.getRemoteDevice(addr);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                new GattChannel(gatt);
            }
        });
        armSocket();
    }

    /** A paired, advertising printer, switched on, with paper, enough voltage and its head locked. */
    public static StandInPrinter pair(String name, String addr) {
        return new StandInPrinter(name, addr);
    }

    public String name() {
        return name;
    }

    public String address() {
        return addr;
    }

    /** The pages printed so far. */
    public List<Page> pages() {
        synchronized (pages) {
            return new ArrayList<Page>(pages);
        }
    }

    /** Waits until count pages are printed; false when they were not within timeoutMs. */
    public boolean awaitPages(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (pages) {
            while (pages.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                pages.wait(left);
            }
            return true;
        }
    }

    /** Reports the change at once to a connected host, as the printer does. */
    public void setPaperOut(boolean out) {
        paperOut = out;
        reportStatus();
    }

    public void setLowVoltage(boolean low) {
        lowVoltage = low;
        reportStatus();
    }

    /** The print head not locked down. */
    public void setHeadUnlocked(boolean unlocked) {
        headUnlocked = unlocked;
        reportStatus();
    }

    /** Switched off it drops the host's SPP link and takes no connection; switched on it takes one again. */
    public void setSwitchedOff(boolean off) {
        switchedOff = off;
        Channel c = channel;
        if (off && c instanceof SppChannel) {
            ((SppChannel) c).drop();
        } else if (!off) {
            armSocket();
        }
    }

    public void setBattery(int level) {
        battery = level;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private synchronized void reportStatus() {
        Channel c = channel;
        if (c != null) {
            c.send(frame(T10Package.STATUS_REPORT, new int[]{statusCode()}, null));
        }
    }

    /** T10 status code (PrinterStatus.fromT10): 36 print head not locked, 35 no paper, 30 voltage too low, 0 ready. */
    private int statusCode() {
        return headUnlocked ? 36 : paperOut ? 35 : lowVoltage ? 30 : 0;
    }

    static byte[] frame(int code, int[] params, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] ps = params == null ? new int[0] : params;
        byte[] ds = data == null ? new byte[0] : data;
        out.write(T10Package.START);
        out.write(code);
        out.write(ps.length);
        for (int p : ps) {
            out.write(p);
            out.write(p >> 8);
            out.write(p >> 16);
            out.write(p >> 24);
        }
        out.write(ds.length);
        out.write(ds.length >> 8);
        out.write(ds, 0, ds.length);
        return out.toByteArray();
    }

    /** One package from the host; replies go back on from. */
    private synchronized void handle(Channel from, int code, int[] p, byte[] data) {
        int value = p.length > 0 ? p[0] : -1;
        switch (code) {
            case 32:
                page = new PageBuilder(nextBuffer);
                nextBuffer = -1;
                break;
            case T10Package.BUFFER:
                nextBuffer = value;
                break;
            case T10Package.GAP_TYPE:
            case T10Package.DENSITY:
            case T10Package.SPEED:
            case T10Package.QUALITY:
                if (code == T10Package.GAP_TYPE) {
                    gapType = value;
                } else if (code == T10Package.DENSITY) {
                    density = value;
                } else if (code == T10Package.SPEED) {
                    speed = value;
                } else {
                    quality = value;
                }
                if (page == null) {
                    from.send(frame(code, new int[]{value}, null));
                }
                break;
            case 38:
                if (page != null) {
                    page.height = value;
                }
                break;
            case 39:
                if (page != null) {
                    page.lineBytes = value;
                }
                break;
            case 33:
            case 34:
                if (page != null) {
                    for (int r = 0; r <= value; r++) {
                        byte[] row = new byte[Math.max(page.lineBytes, 0)];
                        if (code == 33) {
                            System.arraycopy(data, 0, row, p[1], Math.min(data.length, row.length - p[1]));
                        }
                        page.rows.add(row);
                    }
                }
                break;
            case T10Package.PAGE_END:
                if (page != null) {
                    int status = statusCode();
                    if (status == 0) {
                        synchronized (pages) {
                            pages.add(new Page(page.bitmap(), density, speed, quality, gapType, page.buffer));
                            pages.notifyAll();
                        }
                    }
                    page = null;
                    from.send(frame(T10Package.PAGE_END, new int[]{status}, null));
                }
                break;
            case T10Package.PAGE_ABORT:
                page = null;
                break;
            case T10Package.STATUS:
                from.send(frame(T10Package.STATUS, new int[]{statusCode()}, null));
                break;
            case T10Package.BATTERY:
                from.send(frame(T10Package.BATTERY, new int[]{battery}, null));
                break;
            case T10Package.VERSION:
                from.send(frame(T10Package.VERSION, null, version.getBytes(Charset.forName("US-ASCII"))));
                break;
            default:
                break;
        }
    }

    private static class PageBuilder {
        final int buffer;
        final List<byte[]> rows = new ArrayList<byte[]>();
        int height;
        int lineBytes;

        PageBuilder(int buffer) {
            this.buffer = buffer;
        }

        /** Dots black on white, lineBytes * 8 wide. */
        Bitmap bitmap() {
            int w = Math.max(lineBytes * 8, 1);
            int h = Math.max(height, 1);
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                byte[] row = y < rows.size() ? rows.get(y) : new byte[0];
                for (int x = 0; x < w; x++) {
                    boolean dot = x / 8 < row.length && (row[x / 8] & (0x80 >> (x % 8))) != 0;
                    px[y * w + x] = dot ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        }
    }

    /** A link to the host: cuts the bytes it gets into packages, sends frames back. */
    private abstract class Channel {
        private byte[] buf = new byte[0];

        abstract void send(byte[] frame);

        void received(byte[] bytes, int len) {
            byte[] all = new byte[buf.length + len];
            System.arraycopy(buf, 0, all, 0, buf.length);
            System.arraycopy(bytes, 0, all, buf.length, len);
            int pos = 0;
            while (true) {
                while (pos < all.length && (all[pos] & 0xFF) != T10Package.START) {
                    pos++;
                }
                if (all.length - pos < 3) {
                    break;
                }
                int n = all[pos + 2] & 0xFF;
                int head = 5 + n * 4;
                if (all.length - pos < head) {
                    break;
                }
                int dataLen = (all[pos + head - 2] & 0xFF) | (all[pos + head - 1] & 0xFF) << 8;
                if (all.length - pos < head + dataLen) {
                    break;
                }
                int[] p = new int[n];
                for (int i = 0; i < n; i++) {
                    int at = pos + 3 + 4 * i;
                    p[i] = (all[at] & 0xFF) | (all[at + 1] & 0xFF) << 8 | (all[at + 2] & 0xFF) << 16 | all[at + 3] << 24;
                }
                byte[] data = new byte[dataLen];
                System.arraycopy(all, pos + head, data, 0, dataLen);
                handle(this, all[pos + 1] & 0xFF, p, data);
                pos += head + dataLen;
            }
            byte[] rest = new byte[all.length - pos];
            System.arraycopy(all, pos, rest, 0, rest.length);
            buf = rest;
        }
    }

    /** The socket the app's next RFCOMM connection gets (Robolectric hands one socket to all devices). */
    private void armSocket() {
        ShadowBluetoothDevice.reset();
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            if (switchedOff) {
                // Robolectric throws the connect exception of a closed socket
                ((org.robolectric.shadows.ShadowBluetoothSocket) Shadow.extract(socket))
                        .setConnectException(new IOException("no printer answers"));
                socket.close();
            }
            new SppChannel(socket);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One RFCOMM connection. Its own thread polls the socket (Robolectric's piped streams are tied
     * to the threads using them) and ends when the app closes it, arming a fresh socket first.
     */
    private class SppChannel extends Channel implements Runnable {
        private final BluetoothSocket socket;
        private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<byte[]>();

        SppChannel(BluetoothSocket socket) {
            this.socket = socket;
            Thread t = new Thread(this, "stand-in printer " + addr);
            t.setDaemon(true);
            t.start();
        }

        @Override
        void send(byte[] frame) {
            outgoing.add(frame);
        }

        /** The host reads the end of the stream, as when the printer is switched off. */
        void drop() {
            try {
                ((org.robolectric.shadows.ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public void run() {
            org.robolectric.shadows.ShadowBluetoothSocket shadow = Shadow.extract(socket);
            InputStream fromApp = shadow.getOutputStreamSink();
            OutputStream toApp = shadow.getInputStreamFeeder();
            boolean wasConnected = false;
            byte[] bytes = new byte[1024];
            try {
                while (ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") == socket) {
                    if (socket.isConnected() && !wasConnected) {
                        wasConnected = true;
                        channel = this;
                    }
                    int n = fromApp.available();
                    if (n > 0) {
                        received(bytes, fromApp.read(bytes, 0, Math.min(n, bytes.length)));
                    }
                    for (byte[] f = outgoing.poll(); f != null; f = outgoing.poll()) {
                        try {
                            toApp.write(f);
                            toApp.flush();
                        } catch (IOException e) {
                            // the app stopped reading: dropped, as by a printer whose host went away
                        }
                    }
                    if (n > 0) {
                        continue;
                    }
                    if (wasConnected && !socket.isConnected()) {
                        if (channel == this) {
                            channel = null;
                        }
                        armSocket();
                        toApp.close();
                        return;
                    }
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                // ends this connection
            }
        }
    }

    /** One GATT connection: the app's writes come in through its callback, replies go out as notifications. */
    private class GattChannel extends Channel {
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic write;
        private final BluetoothGattCharacteristic notify;

        GattChannel(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            write = new BluetoothGattCharacteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            notify = new BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED && channel == GattChannel.this) {
                        channel = null;
                    }
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    app.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    app.onMtuChanged(g, mtu, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    if (c.getUuid().equals(WRITE_UUID) && c.getValue() != null) {
                        received(c.getValue(), c.getValue().length);
                    }
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            channel = this;
            shadow.notifyConnection(addr);
        }

        @Override
        void send(byte[] frame) {
            if (!shadow.isConnected()) {
                return;
            }
            for (int pos = 0; pos < frame.length; pos += 20) {
                byte[] piece = new byte[Math.min(20, frame.length - pos)];
                System.arraycopy(frame, pos, piece, 0, piece.length);
                notify.setValue(piece);
                app.onCharacteristicChanged(gatt, notify, piece);
            }
        }
    }
}
