package com.brabevia.kmlib.kmcommon.common;

public class KMTask {
    /**
     * Thread.sleep without the checked exception. An interrupt ends this sleep only: the monitor
     * thread is woken that way and sleeps again in its next round.
     */
    public static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // woken early
        }
    }
}
