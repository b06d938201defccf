package com.brabevia.kmlib.kmcommon.bluetooth;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * T10 packages and their framing, both ways (host to printer and printer to host).
 *
 * <pre>
 * frame = 0xA5, code, n, n x param, len, data
 *   0xA5   start byte
 *   code   1 byte, the package code
 *   n      1 byte, number of int params (0..255)
 *   param  4 bytes each, signed int, little-endian
 *   len    2 bytes, little-endian, number of data bytes (0..65535)
 *   data   len bytes
 * </pre>
 * No checksum: the Bluetooth link (RFCOMM or GATT) is already reliable.
 *
 * Host to printer: the page packages of TaskDataT10 (32 page start, 66..73 settings, 38 height,
 * 39 bytes per line, 37 line load, 33 line, 34 blank lines, 40 page end), a setting code sent on
 * its own (66 gap type, 67 density, 68 speed, 70 quality), and the codes below.
 * Printer to host: STATUS [status code, as PrinterStatus.fromT10], STATUS_REPORT [status code]
 * (sent unasked when the status changes), BATTERY [level],
 * VERSION (data = version in ASCII), PAGE_END [status code of the page: 0 printed], and a
 * setting code [value] with the value now in force after a setting was sent.
 */
public class T10Package {

    public static final int START = 0xA5;

    public static final byte PAGE_END = 40;
    /** Drops the page being received. */
    public static final byte PAGE_ABORT = 41;
    /** [buffer index]: the printer buffer the next page goes to. */
    public static final byte BUFFER = 49;
    public static final byte GAP_TYPE = 66;
    public static final byte DENSITY = 67;
    public static final byte SPEED = 68;
    public static final byte QUALITY = 70;
    public static final byte STATUS = 80;
    public static final byte BATTERY = 81;
    public static final byte VERSION = 82;
    public static final byte STATUS_REPORT = 83;

    public static class T10DataPackage {

        public final byte code;
        public final int[] params;
        public final byte[] data;

        private T10DataPackage(byte code, int[] params, byte[] data) {
            this.code = code;
            this.params = params == null ? new int[0] : params;
            this.data = data == null ? new byte[0] : data;
        }

        /** Null when there are more than 255 params or 65535 data bytes. */
        public static T10DataPackage generateDataPackage(int[] params, byte code, byte[] data) {
            if ((params != null && params.length > 255) || (data != null && data.length > 0xFFFF)) {
                return null;
            }
            return new T10DataPackage(code, params, data);
        }

        /** Param i, or def when the package has fewer params. */
        public int param(int i, int def) {
            return i < params.length ? params[i] : def;
        }

        /** Bytes of the framed package. */
        public int length() {
            return 5 + params.length * 4 + data.length;
        }

        public void writeTo(ByteArrayOutputStream out) {
            out.write(START);
            out.write(code);
            out.write(params.length);
            for (int p : params) {
                out.write(p);
                out.write(p >> 8);
                out.write(p >> 16);
                out.write(p >> 24);
            }
            out.write(data.length);
            out.write(data.length >> 8);
            out.write(data, 0, data.length);
        }

        public byte[] toBytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream(length());
            writeTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Cuts a byte stream into packages. Bytes may come in pieces of any size; bytes before a
     * start byte are skipped.
     */
    public static class Reader {

        private byte[] buf = new byte[256];
        private int size;

        public synchronized List<T10DataPackage> feed(byte[] bytes, int off, int len) {
            if (size + len > buf.length) {
                byte[] bigger = new byte[Math.max(buf.length * 2, size + len)];
                System.arraycopy(buf, 0, bigger, 0, size);
                buf = bigger;
            }
            System.arraycopy(bytes, off, buf, size, len);
            size += len;
            List<T10DataPackage> packages = new ArrayList<T10DataPackage>();
            int pos = 0;
            while (true) {
                while (pos < size && (buf[pos] & 0xFF) != START) {
                    pos++;
                }
                if (size - pos < 3) {
                    break;
                }
                int n = buf[pos + 2] & 0xFF;
                int head = 3 + n * 4 + 2;
                if (size - pos < head) {
                    break;
                }
                int dataLen = (buf[pos + head - 2] & 0xFF) | (buf[pos + head - 1] & 0xFF) << 8;
                if (size - pos < head + dataLen) {
                    break;
                }
                int[] params = new int[n];
                for (int i = 0; i < n; i++) {
                    int at = pos + 3 + i * 4;
                    params[i] = (buf[at] & 0xFF) | (buf[at + 1] & 0xFF) << 8 | (buf[at + 2] & 0xFF) << 16 | buf[at + 3] << 24;
                }
                byte[] data = new byte[dataLen];
                System.arraycopy(buf, pos + head, data, 0, dataLen);
                packages.add(new T10DataPackage(buf[pos + 1], params, data));
                pos += head + dataLen;
            }
            System.arraycopy(buf, pos, buf, 0, size - pos);
            size -= pos;
            return packages;
        }
    }
}
