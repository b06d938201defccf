package com.brabevia.kmlib.kmcommon.common;

public class KMTask {
    /**
     * Thread.sleep without the checked exception. An interrupt ends the sleep early and is used up,
     * so the next Sleep waits again (ThreadAutoMonitorPrinter wakes its loop this way).
     */
    public static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
