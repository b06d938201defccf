package com.elnofen.project.utils;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Bounded waits for the app's worker threads, which are real threads under Robolectric. */
public class Await {

    /** Waits (at most 10 s) until the condition holds, without running the main looper. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the worker is still changing what the condition reads
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits (at most 2 s) for a worker to post to the main looper, then runs the main looper. */
    public static void mainLooper() throws Exception {
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
