package com.brabevia.kmlib.kmcommon.bluetooth;

import java.util.Arrays;

/**
 * Byte-line helpers for TaskDataT10. A line is one row of 1-bit pixels, MSB first.
 */
class BluetoothUtil {

    static int[] clearIntBuf(int[] buf) {
        Arrays.fill(buf, 0);
        return buf;
    }

    static byte[] clear(byte[] buf) {
        Arrays.fill(buf, (byte) 0);
        return buf;
    }

    /** Load of a line: its number of dots. */
    static int calcMagicN(byte[] line) {
        int dots = 0;
        for (byte b : line) {
            dots += Integer.bitCount(b & 0xFF);
        }
        return dots;
    }

    static boolean same(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    static boolean isspaceline(byte[] line) {
        return notspaceposition(line) == line.length;
    }

    /** Index of the first non-zero byte; the length for a blank line. */
    static int notspaceposition(byte[] line) {
        int i = 0;
        while (i < line.length && line[i] == 0) {
            i++;
        }
        return i;
    }

    static byte[] copy(byte[] src, int srcPos, byte[] dst, int len) {
        System.arraycopy(src, srcPos, dst, 0, len);
        return dst;
    }
}
