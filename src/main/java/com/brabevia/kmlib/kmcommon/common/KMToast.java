/*
 * Shows toasts with the context from KMApplication.getApplication from any thread. Every overload
 * ends in show(String, int), which runs the toast at once on the main thread and otherwise posts
 * it through a handler bound to the main looper.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toasts from any thread: the toast is posted to the main thread. */
public class KMToast {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void show(int resId) {
        // The resource string is looked up on the caller's thread, before the toast is posted.
        show(KMApplication.getApplication().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(final String msg, final int duration) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(KMApplication.getApplication(), msg, duration).show();
            }
        };
        // Toast.makeText needs a Looper thread, so a call off the main thread is posted there; on
        // the main thread it runs at once, without a posting delay.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainHandler.post(r);
    }
}
