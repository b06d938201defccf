package com.brabevia.kmlib.kmcommon.net;

/** An HTTP reply that was not a success, with its status code. */
public class KMException extends Exception {
    private final int statusCode;

    public KMException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
