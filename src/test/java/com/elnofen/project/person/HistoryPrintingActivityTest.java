/*
 * Tests the works history screen end to end against the shared stub server. Works are created over
 * HTTP through the app's own OkHttpUtil for a fresh random user. The screen is then opened for
 * that user, and the test drives its row buttons and confirm dialogs, waiting with
 * MainScreen.await for the list, the toasts and the finish. The first test lists two works,
 * deletes one, clears the rest, checks that the server list is empty and reads the ids handed back
 * to the main screen. The second empties the server behind the screen so that a delete fails, then
 * uses the row and checks the static fields the screen leaves for the main screen.
 */
package com.elnofen.project.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.elnofen.project.MainScreen;
import com.elnofen.project.R;
import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.utils.OkHttpUtil;
import com.elnofen.stub.server.StubServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.elnofen.project.MainScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryPrintingActivityTest {
    /**
     * Base address of the stub server, set once for the class; expected image URLs are built from
     * it.
     */
    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void listsTwoWorksDeletesOneAndClearsTheRest() throws Exception {
        // Threads alive before the screen opens; loopingCallbacks skips these, so only threads
        // started during this test are examined.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A random user keeps this test's works apart from every other work on the shared server,
        // so the row counts below are exact.
        String user = UUID.randomUUID().toString();
        // Each add returns the server's "id" field; the two ids are later matched against the list
        // order and the deleteId extra.
        String first = post("/works/add?", work(user, "40x30"), "id");
        String second = post("/works/add?", work(user, "60x40"), "id");
        HistoryPrintingActivity activity = open(user);
        final ListView list = activity.findViewById(R.id.lv_show_favorite_list);
        // getChildCount counts the rows the ListView has laid out, so this passes only once the
        // data has arrived and been drawn.
        await("two works", () -> list.getChildCount() == 2);
        // Each row is a map of the work's fields; row 0 is expected to be the work added first.
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals(first, row.get("id"));
        assertEquals(server + "/model/img/111.png", row.get("style"));
        assertEquals("true", row.get("bold"));
        // The img field is a URL on the server; a 200 there shows that the uploaded Base64 picture
        // was stored and can be fetched.
        assertEquals(200, ((HttpURLConnection) new URL((String) row.get("img")).openConnection()).getResponseCode());

        // Delete the first row, confirmed in the dialog: the list reloads with the second.
        rowButton(list, 0, R.id.btn_favoiter_list_delete).performClick();
        // confirm checks the dialog title before pressing the positive button, so any other dialog
        // fails the test instead of being confirmed.
        confirm("删除标签");
        await("one work left", () -> list.getChildCount() == 1
                && second.equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("id")));
        // Only the latest toast text is compared, so the wait ends once the success toast has
        // replaced any earlier one.
        await("the toast", () -> "删除成功！！".equals(ShadowToast.getTextOfLatestToast()));

        // Clear all, confirmed: nothing left here or on the server.
        activity.findViewById(R.id.tv_delete_all).performClick();
        confirm("清空标签");
        await("an empty list", () -> list.getChildCount() == 0);
        await("the toast", () -> "清空成功！！".equals(ShadowToast.getTextOfLatestToast()));
        // The answers are taken on the main thread: no worker of this screen is left in a message loop.
        assertEquals("", MainScreen.loopingCallbacks(before));
        // An empty JSON array under "works" shows the clear reached the server and did not only
        // empty the local list.
        assertEquals("[]", post("/works/list2?userID=" + user, new HashMap<String, String>(), "works"));

        // Back: the main screen gets every id that is gone.
        activity.findViewById(R.id.iv_history_finish).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String deleted = shadowOf(activity).getResultIntent().getStringExtra("deleteId");
        // The extra is a comma-separated id list; with ids 7 and 8 it must begin "7,8,", and
        // anything after that is allowed.
        assertTrue(deleted, deleted.startsWith(first + "," + second + ","));
    }

    @Test
    public void aWorkGoneFromTheServerIsNotDeletedButCanStillBeUsed() throws Exception {
        String user = UUID.randomUUID().toString();
        // Only one work is added, so the single row below is this one.
        post("/works/add?", work(user, "50x30"), "id");
        HistoryPrintingActivity activity = open(user);
        final ListView list = activity.findViewById(R.id.lv_show_favorite_list);
        await("the work", () -> list.getChildCount() == 1);
        Map<String, String> form = new HashMap<>();
        form.put("userID", user);
        // Clearing on the server leaves the row shown on the screen but gone remotely, so the next
        // delete gets a failure answer.
        post("/works/clear", form, "code");

        rowButton(list, 0, R.id.btn_favoiter_list_delete).performClick();
        confirm("删除标签");
        await("the failure toast", () -> "删除失败 请重试！！".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed delete the adapter still holds the one work.
        assertEquals(1, list.getAdapter().getCount());

        // Use it: its fields go to the main screen, with no deleted ids.
        rowButton(list, 0, R.id.btn_favoiter_list_down).performClick();
        // isFinishing gives a Boolean, and await treats false as not yet.
        await("the way back", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With no successful delete, the extra holds this fixed string instead of an id list.
        assertEquals("00000", shadowOf(activity).getResultIntent().getStringExtra("deleteId"));
        assertEquals("<p>50x30</p>", HistoryPrintingActivity.contextes);
        assertEquals(server + "/model/img/111.png", HistoryPrintingActivity.styles);
        assertEquals("50x30", HistoryPrintingActivity.sizes);
        assertEquals("2,2,2,2", HistoryPrintingActivity.areaes);
        // The form sent fontAddr "1", and the screen is expected to hand back this font asset path
        // in its place.
        assertEquals("fonts/DroidSansFallbackFull.ttf", HistoryPrintingActivity.fontAddres);
        assertEquals("true", HistoryPrintingActivity.bolds);
        assertEquals("false", HistoryPrintingActivity.isVersion);
    }

    /**
     * setup runs the activity through create, start and resume, with the user passed in the
     * "userID" extra.
     */
    private static HistoryPrintingActivity open(String user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryPrintingActivity.class);
        intent.putExtra("userID", user);
        return Robolectric.buildActivity(HistoryPrintingActivity.class, intent).setup().get();
    }

    private static View rowButton(ListView list, int position, int id) {
        // getChildAt counts from the first visible row, so subtracting getFirstVisiblePosition
        // turns an adapter position into a child index; with every row on screen, the index equals
        // the position.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    private static void confirm(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((android.widget.TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString());
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
    }

    /** The fields MainActivity uploads for a favourite. */
    private static Map<String, String> work(String user, String size) throws IOException {
        // Content wraps the size in a paragraph so that each work differs; img is a 40 x 30 solid
        // PNG from the stub server, sent as Base64.
        Map<String, String> form = new HashMap<>();
        form.put("userID", user);
        form.put("content", "<p>" + size + "</p>");
        form.put("bgUrl", server + "/model/img/111.png");
        form.put("area", "2,2,2,2");
        form.put("size", size);
        form.put("styleName", "纯白 " + size);
        form.put("align", "1");
        form.put("fontAddr", "1");
        form.put("fontSize", "24");
        form.put("img", Base64.encodeToString(StubServer.solidPng(40, 30, 0x1E88E5), Base64.DEFAULT));
        form.put("bold", "true");
        form.put("underline", "false");
        form.put("vertical", "false");
        return form;
    }

    /** A form POST through the app's OkHttpUtil; returns one field of the answer. */
    private static String post(String path, Map<String, String> form, final String field) {
        // A one-element array lets the callback hand its answer out; it is read as soon as
        // OkHttpUtil.post returns, so the answer is seen only if the callback has already run by
        // then, and otherwise null is returned.
        final String[] value = new String[1];
        OkHttpUtil.post(IBJGlobal.UrlServer + path, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure or a bad answer becomes an AssertionError, so a broken stub
                // fails the test rather than yielding null.
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // getString throws when the field is absent, for example when "id" is asked of
                    // an error answer.
                    value[0] = new JSONObject(response.body().string()).getString(field);
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }, form);
        return value[0];
    }
}
