/*
 * Creates tagged loggers: getLog wraps a tag, and i and e pass each message to android.util.Log at
 * info or error level under it.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.util.Log;

/** A logger bound to one tag. */
public class KMLog {
    private final String tag;

    private KMLog(String tag) {
        this.tag = tag;
    }

    public static KMLog getLog(String tag) {
        return new KMLog(tag);
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }
}
