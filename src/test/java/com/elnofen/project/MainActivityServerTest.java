package com.elnofen.project;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.os.Looper;
import android.widget.ListView;

import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.person.HistoryPrintingActivity;
import com.elnofen.project.utils.RichEditText;
import com.elnofen.project.utils.ScanActivity;
import com.elnofen.stub.camera.CameraStandIn;
import com.elnofen.stub.server.StubServer;
import com.google.zxing.BarcodeFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static com.elnofen.project.MainScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Labels from the stub server: a scanned barcode's template, a favourite, and the label limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityServerTest {

    /**
     * Runs once before the class's tests. The value of StubServer.shared() is discarded, so the
     * call is made only for what it sets up.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.shared();
    }

    /**
     * Writes the login into the preferences the app reads. commit() writes synchronously, so this
     * must run before MainScreen.launch() for the greeting to use it. The greeting shows the
     * number's last four digits: 13800001234 gives 你好1234!.
     */
    private static void logIn(String userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("third_party_landing", Context.MODE_PRIVATE).edit()
                .putString("type", "2").putString("name", "13800001234").putString("userID", userId).commit();
    }

    @Test
    public void scannedBarcodeMakesALabelWhoseFavouriteReachesTheServer() throws Exception {
        // Records the threads alive before the test, so that loopingCallbacks(before) at the end
        // can be expected to report nothing about threads started since.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        logIn("u-scan");
        final MainScreen s = MainScreen.launch();
        assertEquals("你好1234!", s.text(R.id.tv_show_application_of_nickname));

        // A barcode the server doesn't know: its message is shown and no label is made.
        scan(s, "1234567890128");
        // An unknown barcode only shows a toast. pages() staying at 1 means only the fixed page 0
        // exists.
        await("the server's message", () -> "未找到该条码对应的模板".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, s.pages());

        // The camera films the barcode of a label-paper pack.
        scan(s, "6901234567892");
        // The known barcode adds exactly one page, page 1, named after the server's template.
        await("the scanned label", () -> s.pages() == 2 && "蓝边 40x30".equals(s.text(R.id.tv_show_label_name)));
        // One joined string compares all four of the label's left, top, right and bottom values at
        // once; each is expected to be 4.
        assertEquals("4,4,4,4", s.label(1).getLeft() + "," + s.label(1).getTop() + "," + s.label(1).getRight() + "," + s.label(1).getBottom());
        // The lambda yields null until page 1's editor has focus, and then the editor itself,
        // which await returns for typing.
        RichEditText editor = await("the editor", () -> s.editor(1).hasFocus() ? s.editor(1) : null);
        editor.getEditableText().append("Tea");
        // Tapping outside ends editing before page 1 is previewed and made a favourite.
        s.tapOutside();
        s.preview(1);

        // Favourite: saved locally, sent to /works/add, the heart drawn.
        s.click(R.id.iv_favorite);
        await("the heart", () -> s.shows(R.id.iv_favorite, R.drawable.collection));
        assertTrue(s.shows(R.id.iv_moudle_save, R.drawable.saved));
        // Asks the stub server directly for u-scan's works. It expects exactly one, holding the
        // typed text, whose id the label keeps as its favourite id.
        JSONArray works = new JSONObject(post(IBJGlobal.UrlServer + "/works/list2?userID=u-scan")).getJSONArray("works");
        assertEquals(1, works.length());
        assertTrue(works.getJSONObject(0).getString("content").contains("Tea"));
        assertEquals(works.getJSONObject(0).getString("id"), s.label(1).getHorzFavoriteId());
        // A second tap right after the first leaves the success toast in place. Only after the
        // main looper's clock moves on one second does a third tap give a different toast.
        s.click(R.id.iv_favorite);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast()); // a second tap at once is ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        s.click(R.id.iv_favorite);
        assertEquals("已心仪！！", ShadowToast.getTextOfLatestToast());

        // After a restart the heart comes from the server's list of the user's favourites.
        s.restart();
        final MainScreen again = MainScreen.launch();
        // The restored favourite sits on page 1, the scanned label.
        again.swipeTo(1);
        await("the heart again", () -> again.shows(R.id.iv_favorite, R.drawable.collection));

        // Deleted in the favourites screen. No server answer keeps its thread in a message loop.
        ((NavigationView) again.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_slideshow, 0);
        Intent history = shadowOf(again.activity).getNextStartedActivityForResult().intent;
        ListView list = Robolectric.buildActivity(HistoryPrintingActivity.class, history).setup().get().findViewById(R.id.lv_show_favorite_list);
        await("the favourite", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btn_favoiter_list_delete).performClick();
        // Confirms the deletion in the dialog that the delete button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        await("the deletion", () -> "删除成功！！".equals(ShadowToast.getTextOfLatestToast()) && list.getChildCount() == 0);
        assertEquals("", MainScreen.loopingCallbacks(before));
    }

    @Test
    public void withTenLabelsANewOneNeedsALogin() throws Exception {
        // Ten saved labels plus page 0 make 11 pages. No logIn call is made, so no user is logged
        // in.
        SavedEntityMng saved = new SavedEntityMng(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 10; i++) {
            saved.addEntity(MainScreen.labelEntity(i, "L" + i, "40x30", ""));
        }
        final MainScreen s = MainScreen.launch();
        assertEquals(11, s.pages());
        // Picking the first style would add a twelfth page. The refusal toast and the unchanged
        // count of 11 show the limit holds.
        s.click(R.id.ll_moudle_size_color);
        final ListView styles = s.dialogWith(R.id.lv_show_mould_style).findViewById(R.id.lv_show_mould_style);
        await("the styles", () -> styles.getAdapter().getCount() > 0);
        styles.performItemClick(null, 0, 0);
        await("the refusal", () -> "已达上限！请登录后继续操作！！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, s.pages());
    }

    /** Taps scan; the capture screen films the EAN-13 barcode with the camera stand-in and answers the main screen. */
    private static void scan(MainScreen s, String barcode) throws Exception {
        CameraStandIn.install();
        s.click(R.id.iv_scan);
        ShadowActivity.IntentForResult started = shadowOf(s.activity).getNextStartedActivityForResult();
        ScanActivity capture = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        // film must report success within the given bound; otherwise the result would carry no
        // barcode.
        assertTrue(CameraStandIn.film(capture, BarcodeFormat.EAN_13, barcode, 20000));
        // Delivers the capture screen's result code and data to the main activity as if it had
        // finished, since nothing routes the result back on its own.
        shadowOf(s.activity).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /**
     * Sends a POST with no body and returns the whole response as UTF-8 text: the \A delimiter
     * makes Scanner.next() read the stream as one token. An empty body makes next() throw
     * NoSuchElementException, and an HTTP error status makes getInputStream() throw IOException.
     */
    static String post(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return sc.next();
        }
    }
}
