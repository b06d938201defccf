/*
 * Tests the in-app browser, which is opened with a "url" extra and an optional "name" extra. It
 * takes its title from the name, or a default title when there is none, and loads the URL into its
 * WebView. Robolectric's WebView shadow only records the loaded URL, so the test fetches the pages
 * straight from the stub server with HttpURLConnection. The second test calls the WebViewClient's
 * shouldOverrideUrlLoading directly to see where a tel: link and a web link go.
 */
package com.elnofen.project.person;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.elnofen.project.R;
import com.elnofen.project.base.IBJGlobal;
import com.elnofen.stub.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KMBrowserActivityTest {
    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void helpPageLoadsFromTheServerUnderItsTitle() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KMBrowserActivity.class);
        // IBJGlobal.UrlServer points at the stub server here, so the URL that gets loaded is the
        // server address plus this path.
        intent.putExtra("url", IBJGlobal.UrlServer + "/html/UseHelp.html");
        intent.putExtra("name", "使用帮助");
        KMBrowserActivity activity = Robolectric.buildActivity(KMBrowserActivity.class, intent).setup().get();

        assertEquals("使用帮助", activity.getTitle().toString());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(server + "/html/UseHelp.html", shadowOf(webView).getLastLoadedUrl());
        // The page fetched from the loaded URL must carry the same title the activity shows.
        assertTrue(page(shadowOf(webView).getLastLoadedUrl()).contains("<title>使用帮助</title>"));
        // The two other pages are built on the same setting and served too.
        assertTrue(page(IBJGlobal.UrlPrivacyPolicy).contains("隐私保护政策"));
        assertTrue(page(IBJGlobal.UrlUserProcol).contains("用户协议"));

        activity.findViewById(R.id.goback).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLinksGoToTheSystemAndWebLinksStayInPlace() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KMBrowserActivity.class);
        intent.putExtra("url", IBJGlobal.UrlServer + "/html/UseHelp.html");
        KMBrowserActivity activity = Robolectric.buildActivity(KMBrowserActivity.class, intent).setup().get();
        // With no "name" extra, the title falls back to this default.
        assertEquals("网页浏览", activity.getTitle().toString());
        WebView webView = activity.findViewById(R.id.webView);

        // A tel: link is taken over and handed to the system as an ACTION_VIEW intent carrying the
        // same URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel://10086"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel://10086", started.getDataString());

        // A web link is also taken over, but it is loaded into the same WebView and starts no
        // activity, so the next started activity is null.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, IBJGlobal.UrlUserProcol));
        assertEquals(IBJGlobal.UrlUserProcol, shadowOf(webView).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Asserts a 200 first, then reads in 4 KB chunks until read returns -1 and decodes the bytes
     * as UTF-8.
     */
    private static String page(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toString("UTF-8");
    }
}
