/*
 * Robolectric tests for the shared library layer: storage permission callbacks and broadcast, the
 * blocking prompt dialog and its return codes, a log-triggered dialog, location calls, bitmap and
 * text drawing, and asynchronous HTTP requests against a local socket server. The prompt tests run
 * DialogPrompt on a worker thread through answer, which waits for the dialog on the test thread
 * and posts clicks into the worker's own looper.
 */
package com.brabevia.kmlib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.brabevia.kmlib.kmcommon.common.Cloc;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.draws.DrawsText;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;
import com.brabevia.kmlib.kmpermission.KMBroadcastReceiver;
import com.brabevia.kmlib.kmpermission.PermissionBase;
import com.brabevia.kmlib.kmpermission.PermissionCallBack;
import com.brabevia.kmlib.kmpermission.PermissionStorage;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.elnofen.project.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonLayerTest {

    @Test
    public void storagePermissionGrantedAndDenied() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        KMApplication.setMain(a);
        final List<String> seen = new ArrayList<>();
        a.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add("broadcast");
            }
        }, new IntentFilter(KMBroadcastReceiver.actionPermitStorage));
        PermissionCallBack cb = new PermissionCallBack() {
            public void hasPermission() { seen.add("granted"); }
            public void noPermission() { seen.add("denied"); }
        };
        // With no permission granted yet, check only requests it, so neither callback has run.
        PermissionStorage.check(a, cb);
        assertTrue(seen.isEmpty());
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);

        // When both entries are granted, hasPermission runs first, and the storage broadcast
        // reaches the receiver only after the main looper is idled.
        PermissionBase.onRequestResult(a, 102, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[granted, broadcast]", seen.toString());

        seen.clear();
        // One denied entry out of two is enough to report noPermission.
        PermissionBase.onRequestResult(a, 102, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("[denied]", seen.toString());

        seen.clear();
        shadowOf((Application) a.getApplicationContext()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permissions are held, check calls hasPermission at once without a new request.
        PermissionStorage.check(a, cb);
        assertEquals("[granted]", seen.toString());
    }

    @Test
    public void promptReturnsTheButtonPressed() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        KMApplication.SetcurrentActivity(a);
        // OK, cancel and retry map to -1, -2 and -3.
        assertEquals(-1, answer(com.brabevia.kmlib.R.id.tv_ok));
        assertEquals(-2, answer(com.brabevia.kmlib.R.id.tv_cancel));
        assertEquals(-3, answer(com.brabevia.kmlib.R.id.tv_retry));
        // With no current activity, YesNo has no window to show in and returns 0.
        KMApplication.SetcurrentActivity(null);
        assertEquals(0, DialogPrompt.YesNo("no window"));
    }

    @Test
    public void promptEndsOnBackKeyAndKeepsAnOuterPromptOpen() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        KMApplication.SetcurrentActivity(a);
        // the back key, on a thread with no Looper of its own: the prompt prepares one
        assertEquals(-2, answer(0));

        // a second prompt opened from inside the first one's loop
        final AtomicInteger inner = new AtomicInteger(99);
        final android.app.Dialog[] outer = new android.app.Dialog[1];
        // The outer prompt is cancelled only after the inner one, opened from its loop, has
        // returned -1 from its OK while the outer dialog stayed showing.
        assertEquals(-2, answer(com.brabevia.kmlib.R.id.tv_cancel, new Runnable() {
            public void run() {
                outer[0] = ShadowDialog.getLatestDialog();
                inner.set(DialogPrompt.YesNo("再打印?"));
                assertTrue(outer[0].isShowing());
            }
        }));
        assertEquals(-1, inner.get());
    }

    /**
     * Opens a prompt on a worker thread and presses one button. A click leaves the nested loop by an
     * exception; on a device the looper lives on, which Robolectric allows once told to.
     */
    private int answer(final int buttonId) throws Exception {
        return answer(buttonId, null);
    }

    /**
     * buttonId 0 presses the back key, on a thread that has no Looper. A given inner runnable runs
     * inside the prompt's loop and opens a second prompt, whose OK is pressed first.
     */
    private int answer(final int buttonId, final Runnable inner) throws Exception {
        // 99 is not one of the prompt codes checked here, so it shows up when the worker is still
        // blocked as join times out.
        final AtomicInteger result = new AtomicInteger(99);
        final Looper[] looper = new Looper[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Without a prepared Looper the prompt prepares its own, which is what the
                // back-key case exercises. looper[0] then stays null, and no Handler is built on
                // it in that case.
                if (buttonId != 0) {
                    Looper.prepare();
                    looper[0] = Looper.myLooper();
                }
                result.set(DialogPrompt.YesNoRetry("打印?", "确认", "取消", "重试"));
            }
        });
        // Clearing the latest dialog keeps await from returning a prompt left over from an earlier
        // call.
        ShadowDialog.reset();
        // Clicks end the nested loop with an exception, which would otherwise fail the test, and
        // the finally block restores the flag.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        try {
            t.start();
            final android.app.Dialog d = MainScreen.await("the prompt", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
            // Pressing back runs on the test thread and ends the prompt with the cancel code.
            if (buttonId == 0) d.onBackPressed();
            if (inner != null) {
                // The inner runnable runs inside the outer prompt's loop and blocks there on the
                // second prompt. await then picks the first dialog that is not d.
                new Handler(looper[0]).post(inner);
                final android.app.Dialog d2 = MainScreen.await("the inner prompt", () -> ShadowDialog.getLatestDialog() != d
                        ? ShadowDialog.getLatestDialog() : null);
                // This OK click goes to the same queue and is handled inside the inner prompt's
                // running loop, before the outer button click posted next can run.
                new Handler(looper[0]).post(new Runnable() {
                    public void run() {
                        d2.findViewById(com.brabevia.kmlib.R.id.tv_ok).performClick();
                    }
                });
            }
            if (buttonId != 0) new Handler(looper[0]).post(new Runnable() {
                public void run() {
                    d.findViewById(buttonId).performClick();
                }
            });
            // Waits at most ten seconds, and a prompt that never returns leaves 99.
            t.join(10000);
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
        return result.get();
    }

    @Test
    public void dollarMessageOpensTheResultDialog() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new Clog(); // the log's receiver again: Robolectric drops receivers between tests, not statics
        Clog.init("", new android.widget.TextView(a));
        // A message starting with $ leads to an alert dialog once the main looper runs.
        Clog.v("$打印完成");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void locationMonitorAfterStopAndDistanceToItself() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Cloc.init(app);
        // Stopping before anything is started, then starting and stopping the monitor, must not
        // throw.
        Cloc.stop();
        Cloc.startMonitor();
        Cloc.stopMonitor();
        // The distance from a point to itself is exactly zero, checked with a zero delta.
        assertEquals(0, Cloc.getDistance(100, 12, 100, 12), 0);
    }

    @Test
    public void neonEdgesAndFittedText() {
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        b.setPixel(0, 0, Color.GREEN);
        // The green pixel on black must keep its colour through toNeonBmp.
        assertEquals(Color.GREEN, KMBitmap.toNeonBmp(b).getPixel(0, 0));

        // a small font fitted to an automatic height
        DrawsText t = new DrawsText(100, 40, 0, "标签");
        t.fontSize = 1;
        t.chkAdjust = true;
        t.autoHeight = true;
        t.buildBitmap();
        assertTrue(t.originBmp.getHeight() > 0);

        // wrapped text with character spacing stays inside the page
        t = new DrawsText(100, 100, 0, "1234567890123456789012345");
        t.textMode = 1;
        t.cellSpace = 1.125f;
        t.buildBitmap();
        // The assertion message shows the measured width when the text spills past 100 pixels.
        assertTrue(t.getRealWidth() + " px", t.getRealWidth() <= 100);
    }

    /**
     * A server on 127.0.0.1 that answers each GET with its path and query; /drop breaks off
     * in the body.
     */
    @Test
    public void asyncRequestsReachTheirOwnListeners() throws Exception {
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        final ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Serves exactly three connections, one per request, and swallows errors on a
            // connection so the loop moves on.
            for (int n = 0; n < 3; n++) try (Socket c = server.accept()) {
                InputStream in = c.getInputStream();
                StringBuilder line = new StringBuilder();
                // Reads the request line up to its carriage return, and the second space-separated
                // token is the path with its query.
                for (int ch = in.read(); ch != '\r'; ch = in.read()) line.append((char) ch);
                String path = line.toString().split(" ")[1];
                OutputStream out = c.getOutputStream();
                // The path is sent back as one chunk with its length in hex. "/b?m=2&n=1" has 10
                // characters, so its size line is "a". /drop leaves out the closing zero chunk, so
                // the client sees the body cut off and reports failure.
                out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                        + Integer.toHexString(path.length()) + "\r\n" + path + "\r\n"
                        + (path.equals("/drop") ? "" : "0\r\n\r\n")).getBytes());
                out.flush();
            } catch (Exception e) {
            }
        }).start();
        // Listeners run off the test thread, so the list is synchronized.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        String url = "http://127.0.0.1:" + server.getLocalPort();
        // The parameter map is added as a query: /a becomes /a?n=1, and /b?m=2 gets &n=1 after its
        // own query.
        KMHttpUtil.asyncRequest(url + "/a", "GET", Collections.singletonMap("n", "1"), listener("a", seen));
        KMHttpUtil.asyncRequest(url + "/b?m=2", "GET", Collections.singletonMap("n", "1"), listener("b", seen));
        MainScreen.await("two answers", () -> seen.size() == 2);
        KMHttpUtil.asyncRequest(url + "/drop", listener("drop", seen));
        MainScreen.await("the third answer", () -> seen.size() == 3);
        server.close();
        // Replies can arrive in any order, so the list is sorted before comparing.
        Collections.sort(seen);
        assertEquals("[a /a?n=1, b /b?m=2&n=1, drop failed]", seen.toString());
    }

    /**
     * Tags each result with its name so the assertion can tell which listener got which reply.
     * Progress is ignored.
     */
    private static KMHttpUtil.RequestListener listener(final String name, final List<String> seen) {
        return new KMHttpUtil.RequestListener() {
            public void onSuccess(String response) { seen.add(name + " " + response); }
            public void onFailed(int statusCode, String error) { seen.add(name + " failed"); }
            public void onProgress(long current, long total) { }
        };
    }
}
