package com.brabevia.kmlib.kmcommon.common;

public class KMTask {
    /** Thread.sleep without the checked exception; an interrupt is kept on the thread. */
    public static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
