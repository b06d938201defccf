package com.brabevia.kmlib.kmcommon.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KMString {
    public static String formatDouble2(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    /** A UTC time in milliseconds as local date and time. */
    public static String getNormalTime(long utcMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(utcMillis));
    }

    /** Time of day with milliseconds, the prefix of a log line. */
    public static String getShortTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
