/*
 * Performs HTTP GET and POST requests with HttpURLConnection, either directly on the calling
 * thread or on a new background thread. An async call builds a Handler on the caller's thread and
 * starts a worker thread. The worker sends a request and posts success, failure or progress
 * messages back through that handler. handleAsyncMessage then forwards each message to the shared
 * static m_listener, which each handler sets again just before dispatching. A download streams the
 * response body to a file, and a plain request decodes the body into a string.
 */
package com.brabevia.kmlib.kmcommon.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.KMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class KMHttpUtil {
    public static final KMLog Log = KMLog.getLog(KMHttpUtil.class.getSimpleName());

    public static final String HTTPMETHOD_GET = "GET";
    public static final String HTTPMETHOD_POST = "POST";

    /**
     * Thirty seconds in milliseconds. It is applied only to establishing the connection.
     */
    public static final int CONNECT_TIMEOUT = 30 * 1000;

    /**
     * Callbacks run on the thread that called the async method, because messages arrive through a
     * Handler created there.
     */
    public interface RequestListener {
        void onSuccess(String response);
        void onFailed(int statusCode, String error);
        void onProgress(long current, long total);
    }

    /**
     * Message codes posted by the worker threads. For a failure, arg1 carries the HTTP status. For
     * progress, arg1 carries bytes so far and arg2 the expected total.
     */
    protected static final int WhatRequestSuccess = 1;
    protected static final int WhatRequestFailed  = 2;
    protected static final int WhatRequestProgress = 3;

    /**
     * Set by each async call's own handler just before it dispatches, so overlapping requests each
     * reach the listener they were started with.
     */
    private static RequestListener m_listener;

    /**
     * Runs on the thread that created the request's handler. Returns false for any what value other than the
     * three request codes.
     */
    protected static boolean handleAsyncMessage(Message msg) {
        switch (msg.what) {
            case WhatRequestSuccess:
                onSuccess((String)msg.obj);
                return true;
            case WhatRequestFailed:
                onFailed(msg.arg1,(String)msg.obj);
                return true;
            case WhatRequestProgress:
                onProgress(msg.arg1,msg.arg2);
                return true;
        }
        return false;
    }
    /**
     * The three forwarders do nothing when no listener is set.
     */
    protected static void onSuccess(String response) {
        if (m_listener != null) {
            m_listener.onSuccess(response);
        }
    }
    protected static void onFailed(int statusCode, String error) {
        if (m_listener != null) {
            m_listener.onFailed(statusCode, error);
        }
    }
    protected static void onProgress(long current, long total) {
        if (m_listener != null) {
            m_listener.onProgress(current, total);
        }
    }

    //
    //// Main accessing APIs
    ////
    public static void asyncRequest(String url, RequestListener listener) {
        // Plain GET with no extra query parameters.
        asyncRequest(url, HTTPMETHOD_GET, null, listener);
    }
    @SuppressLint("HandlerLeak")
    public static void asyncRequest(String url, final String requestMethod, final Map<String, String> params, RequestListener listener) {
        m_listener = listener;
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                m_listener = listener;
                handleAsyncMessage(msg);
            }
        };
        new Thread() {
            @Override
            public void run() {
                RequestInfo info = null;

                try {
                    // The method name is compared ignoring case. Any method other than GET or POST
                    // leaves info null, so no message is posted and the listener gets no callback.
                    if (requestMethod.equalsIgnoreCase(HTTPMETHOD_GET)) {
                        info = sendGetRequest(url, params);
                    }
                    else if (requestMethod.equalsIgnoreCase(HTTPMETHOD_POST)) {
                        info = sendPostRequest(url, params);
                    }
                    if (info != null) {
                        // A read error here is thrown and reported as a failure.
                        String response = readString(info.stream);
                        handler.sendMessage(handler.obtainMessage(WhatRequestSuccess, response));
                    }
                }
                catch (KMException e) {
                    Log.i("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
                    e.printStackTrace();
                    // KMException supplies the HTTP status in arg1, so a 404 reaches onFailed with
                    // statusCode 404.
                    handler.sendMessage(handler.obtainMessage(WhatRequestFailed, e.getStatusCode(), 0, e.getMessage()));
                }
                catch (IOException e) {
                    Log.e("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
                    e.printStackTrace();
                    // This form leaves arg1 at 0, so network and read errors reach onFailed with
                    // statusCode 0.
                    handler.sendMessage(handler.obtainMessage(WhatRequestFailed, e.getMessage()));
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    public static void asyncDownload(final String url, final String fdir, final String fname, RequestListener listener) {
        m_listener = listener;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                m_listener = listener;
                handleAsyncMessage(msg);
            }
        };
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestInfo info = sendGetRequest(url, null);
                    InputStream input = info.stream;

                    File file = new File(fdir);
                    // Creates missing directories first so that FileOutputStream can open the
                    // path.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String fpath = fdir + "/" + fname;
                    FileOutputStream output = new FileOutputStream(fpath);

                    int total = 0;
                    byte[] buffer = new byte[4096];

                    // Each read fills at most 4096 bytes. A 10000-byte body read in full chunks
                    // reports progress at 4096, 8192 and 10000.
                    for (int size = input.read(buffer); size != -1; size = input.read(buffer)) {
                        total += size;
                        output.write(buffer, 0, size);
                        // info.length comes from getContentLength, which is -1 when the server
                        // sends no length, so the listener may see a total of -1.
                        handler.sendMessage(handler.obtainMessage(WhatRequestProgress, total, info.length, ""));
                    }
                    input.close();
                    output.flush();
                    output.close();

                    // The success payload is empty because the result is the written file.
                    handler.sendMessage(handler.obtainMessage(WhatRequestSuccess, ""));
                }
                catch (KMException e) {
                    Log.i("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(WhatRequestFailed, e.getStatusCode(), 0, e.getMessage()));
                }
                catch (IOException e) {
                    Log.e("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(WhatRequestFailed, e.getMessage()));
                }
            }
        }.start();
    }

    //
    //// Low level APIs
    ////
    public static RequestInfo sendGetRequest(String url, Map<String, String> params) throws KMException, IOException {
        String encodedParams = encodeParameters(params);
        if(!TextUtils.isEmpty(encodedParams)) {
            url += (url.contains("?") ? "&" : "?") + encodedParams;
        }
        HttpURLConnection conn = (HttpURLConnection)(new URL(url.toString())).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestMethod(HTTPMETHOD_GET);

        // getResponseCode performs the request. Any status other than 200, such as 404, is thrown
        // as a KMException carrying the server's message and code.
        int statusCode = conn.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK ) {
            RequestInfo info = new RequestInfo();
            info.length = conn.getContentLength();
            info.stream = conn.getInputStream();
            return info;
        }
        else {
            throw new KMException(conn.getResponseMessage(), conn.getResponseCode());
        }
    }

    /**
     * Sends params as a form-encoded body, with Content-Length set to the body's byte count. Null
     * or empty params give an empty body and a length of 0. As with GET, only status 200 returns a
     * stream.
     */
    public static RequestInfo sendPostRequest(String url, Map<String, String> params) throws KMException, IOException {
        String encodedParams = encodeParameters(params);
        // getBytes uses the platform default charset, and the Content-Length header must match
        // this array's length.
        byte[] data = encodedParams.getBytes();

        HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestMethod(HTTPMETHOD_POST);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));

        OutputStream output = conn.getOutputStream();
        output.write(data);

        int statusCode = conn.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK ) {
            RequestInfo info = new RequestInfo();
            info.length = conn.getContentLength();
            info.stream = conn.getInputStream();
            return info;
        }
        else {
            throw new KMException(conn.getResponseMessage(), conn.getResponseCode());
        }
    }

    //
    //// tools
    ////
    public static String encodeParameters(Map<String, String> params) throws UnsupportedEncodingException {
        String paramStr = "";
        if (params != null && params.size() > 0) {
            StringBuilder encodedParams = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(e.getKey()));
                encodedParams.append("=");
                encodedParams.append(URLEncoder.encode(e.getValue()));
                encodedParams.append("&");
            }
            // Drops the trailing & left by the loop.
            encodedParams.deleteCharAt(encodedParams.length() - 1);
            paramStr = encodedParams.toString();
        }
        return paramStr;
    }

    /**
     * Reads to the end of the stream and closes it. A null stream returns null; a read error is
     * thrown.
     */
    public static byte[] readByteArray(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        try {
            for (int size = stream.read(b); size != -1; size = stream.read(b)) {
                buffer.write(b, 0, size);
            }
            // The stream is closed only when the whole read succeeds.
            stream.close();
            byte[] res = buffer.toByteArray();
            buffer.close();
            return res;
        }
        catch (IOException e) {
            Log.e("KMHttpUtil.readByteArray() failed for " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Never returns null: a null stream gives "", and a read error is thrown. Bytes are decoded
     * with the platform default charset.
     */
    public static String readString(InputStream stream) throws IOException {
        byte[] result = readByteArray(stream);
        if (result == null) {
            return "";
        } else {
            return new String(result);
        }
    }

    /**
     * Holds the open response stream of a 200 reply and its declared content length, which is -1
     * when unknown.
     */
    private static class RequestInfo {
        public InputStream stream;
        public int length;
    }
}
