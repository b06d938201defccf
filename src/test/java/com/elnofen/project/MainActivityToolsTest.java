/*
 * Exercises the main screen's toolbar and drawer under Robolectric with a stub server. It covers
 * the copies counter and its two-wheel picker, inserting the time and date into a saved label's
 * editor, and the drawer items from login through version check, cache clearing and logout, ending
 * with the back key. Dialogs are driven by walking their view trees: pick sets visible
 * NumberPicker wheels in layout order and taps a button by its text, while select and more trigger
 * a drawer item or a more-menu entry. Each of these helpers idles the main looper, so posted work
 * has run before the next assertion.
 */
package com.elnofen.project;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elnofen.project.adapter.BannerAdapter;
import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.person.HistoryPrintingActivity;
import com.elnofen.project.person.KMBrowserActivity;
import com.elnofen.project.person.Persion_LoginForPasswordActivity;
import com.elnofen.project.person.SettingActivity;
import com.elnofen.stub.server.StubServer;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.elnofen.project.MainScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The copies counter, time and date, the drawer and the back key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityToolsTest {

    /**
     * Runs once before the class's tests, for what StubServer.shared() sets up; its value is
     * unused.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.shared();
    }

    @Test
    public void copiesCounterAndItsPicker() throws Exception {
        MainScreen s = MainScreen.launch();
        // The counter starts at 1. Two plus taps give 3, and three minus taps go 3, 2, 1; the last
        // tap stays at 1 and shows a toast that the minimum is reached.
        assertEquals("1", s.text(R.id.tv_number));
        s.click(R.id.iv_number_plus);
        s.click(R.id.iv_number_plus);
        assertEquals("3", s.text(R.id.tv_number));
        s.click(R.id.iv_number_reduce);
        s.click(R.id.iv_number_reduce);
        s.click(R.id.iv_number_reduce);
        assertEquals("1", s.text(R.id.tv_number));
        assertEquals("已经是最小份数！！", ShadowToast.getTextOfLatestToast());

        // The picker: tens and units; 00 counts as 1.
        s.click(R.id.tv_number);
        // The picker has a tens wheel and then a units wheel. Rows 1 and 2 make 12, while rows 0
        // and 0 would make 0, which is shown as 1.
        pick(ShadowDialog.getLatestDialog(), "确定", 1, 2);
        assertEquals("12", s.text(R.id.tv_number));
        s.click(R.id.tv_number);
        pick(ShadowDialog.getLatestDialog(), "确定", 0, 0);
        assertEquals("1", s.text(R.id.tv_number));
    }

    @Test
    public void timeAndDateAreInsertedIntoTheLabel() throws Exception {
        // A label saved before launch becomes page 1, with "Due " as its text. Font size 24 is set
        // on its inner entity before saving.
        MainModelEntity label = MainScreen.labelEntity(1, "便签", "50x30", "Due ");
        label.entity.setItemFontSize(24);
        new SavedEntityMng(RuntimeEnvironment.getApplication()).addEntity(label);
        MainScreen s = MainScreen.launch();
        // Page 0 refuses both, and its fixed label stays closed.
        more(s, R.id.tv_more_time);
        assertEquals("当前页面不可编辑", ShadowToast.getTextOfLatestToast());
        more(s, R.id.tv_more_date);
        // Both requests are refused, so there are two toasts in all, and page 0's entry is still
        // not in edit mode.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(((BannerAdapter) s.pager().getAdapter()).getData().get(0).isOnEdit);
        s.swipeTo(1);

        more(s, R.id.tv_more_time);
        // Hour row 8 and minute row 30 append 08:30, with the hour padded to two digits, to the
        // existing text. The label content gets the text too, and the save icon no longer shows it
        // as saved.
        pick(ShadowDialog.getLatestDialog(), "确定", 8, 30);
        assertEquals("Due 08:30", s.editor(1).getText().toString());
        assertTrue(s.label(1).getItemContent().contains("Due 08:30"));
        assertFalse(s.shows(R.id.iv_moudle_save, R.drawable.saved));

        // Date: year, month, day wheels (2024-05-17), then the list of formats of that date.
        more(s, R.id.tv_more_date);
        Dialog date = s.dialogWith(R.id.tv_finish);
        // With no button text, pick only turns the year, month and day wheels. tv_finish then
        // appends the plain date straight after the time, with no separator.
        pick(date, null, 4, 4, 16);
        date.findViewById(R.id.tv_finish).performClick();
        assertEquals("Due 08:302024-05-17", s.editor(1).getText().toString());
        more(s, R.id.tv_more_date);
        date = s.dialogWith(R.id.tv_finish);
        pick(date, null, 4, 4, 16);
        // After the format field is tapped, the second pick sets the first visible wheel to row 3.
        // The result is the same date in a second format, appended after the first.
        date.findViewById(R.id.tv_show_times_format).performClick();
        pick(date, null, 3);
        date.findViewById(R.id.tv_finish).performClick();
        assertEquals("Due 08:302024-05-172024年05月17日", s.editor(1).getText().toString());
    }

    @Test
    public void drawerItemsAndBackKey() throws Exception {
        // Records the threads alive before the test, for the loopingCallbacks check once the
        // version answers are in.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        final MainScreen s = MainScreen.launch();
        s.click(R.id.iv_person_center);
        // The drawer slides in as frames are drawn.
        final android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888));
        await("the drawer", () -> {
            s.activity.getWindow().getDecorView().draw(frame);
            return ((DrawerLayout) s.activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
        });
        assertEquals("检查新版本_1.1.6", menu(s).findItem(R.id.nav_app_version).getTitle().toString());

        // Log in through the login screen, back to the main screen.
        s.click(R.id.iv_show_user_ph);
        // The avatar tap starts the password login screen. Robolectric only records that start, so
        // the screen is built from the recorded intent.
        Intent login = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Persion_LoginForPasswordActivity.class.getName(), login.getComponent().getClassName());
        Persion_LoginForPasswordActivity screen = Robolectric.buildActivity(Persion_LoginForPasswordActivity.class, login).setup().get();
        ((TextView) screen.findViewById(R.id.et_login_phone)).setText("110");
        ((TextView) screen.findViewById(R.id.et_login_password)).setText("pw");
        screen.findViewById(R.id.btn_login).performClick();
        // 110 is not an 11-digit number, so the screen refuses it and stays open. 13912345678 is
        // then accepted, and the screen finishes.
        assertEquals("请输入11位手机号！！", ShadowToast.getTextOfLatestToast()); // no mobile number: refused
        assertFalse(screen.isFinishing());
        ((TextView) screen.findViewById(R.id.et_login_phone)).setText("13912345678");
        screen.findViewById(R.id.btn_login).performClick();
        assertTrue(screen.isFinishing());
        // Pausing and resuming the main activity repeats what returning from login does to it.
        // Afterwards the greeting shows 5678, the last four digits, and the login avatar button is
        // hidden.
        s.controller.pause().resume();
        s.click(R.id.iv_person_center);
        assertEquals("你好5678!", s.text(R.id.tv_show_application_of_nickname));
        assertEquals(View.GONE, s.activity.findViewById(R.id.iv_show_user_ph).getVisibility());

        select(s, R.id.nav_slideshow);
        // The favourites screen is started for a result, with request code 10086 and the logged-in
        // number as userID.
        ShadowActivity.IntentForResult history = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(HistoryPrintingActivity.class.getName(), history.intent.getComponent().getClassName());
        assertEquals("13912345678", history.intent.getStringExtra("userID"));
        assertEquals(10086, history.requestCode);

        select(s, R.id.nav_manage);
        Intent help = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(KMBrowserActivity.class.getName(), help.getComponent().getClassName());
        // Help opens KMBrowserActivity at a UseHelp page. The policy and agreement items pass
        // their IBJGlobal URLs in the same url extra.
        assertTrue(help.getStringExtra("url").endsWith("/html/UseHelp.html"));

        select(s, R.id.nav_policy);
        assertEquals(IBJGlobal.UrlPrivacyPolicy, shadowOf(s.activity).getNextStartedActivity().getStringExtra("url"));
        select(s, R.id.nav_userprotocal);
        assertEquals(IBJGlobal.UrlUserProcol, shadowOf(s.activity).getNextStartedActivity().getStringExtra("url"));

        select(s, R.id.nav_send);
        assertEquals(SettingActivity.class.getName(), shadowOf(s.activity).getNextStartedActivity().getComponent().getClassName());

        // Version check: the server has 1.1.7, so the update prompt.
        select(s, R.id.nav_app_version);
        // The stub server offers 1.1.7, so an update dialog names that version. tv_update_later
        // dismisses the dialog without updating.
        Dialog update = s.dialogWith(R.id.tv_update_version);
        assertEquals("发现新版本 1.1.7", ((TextView) update.findViewById(R.id.tv_update_version)).getText().toString());
        update.findViewById(R.id.tv_update_later).performClick();
        // With the latest version installed, a toast says so; neither answer keeps its thread in a message loop.
        shadowOf(s.activity.getPackageManager()).getInternalMutablePackageInfo(s.activity.getPackageName()).versionCode = 2;
        select(s, R.id.nav_app_version);
        await("the toast", () -> "当前版本为最新版本！！".equals(ShadowToast.getTextOfLatestToast()));
        // Once both version answers are done, no thread started since the test began is expected
        // to be left looping.
        assertEquals("", MainScreen.loopingCallbacks(before));

        // Clear cache empties the app's cache folder, the image cache among it.
        File cached = new File(s.activity.getCacheDir(), "image_manager_disk_cache/label.0");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        select(s, R.id.nav_gallery);
        s.dialogWith(R.id.custom_dialog_positive).findViewById(R.id.custom_dialog_positive).performClick();
        await("the cache toast", () -> "清除缓存成功！!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());

        // Logout clears the stored userID. After it, the favourites item refuses, the greeting is
        // blank, and the login avatar button returns with the default picture.
        select(s, R.id.nav_quit_landing);
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("third_party_landing", Context.MODE_PRIVATE)
                .getString("userID", ""));
        select(s, R.id.nav_slideshow);
        assertEquals("请登录！！", ShadowToast.getTextOfLatestToast());
        s.click(R.id.iv_person_center);
        assertEquals("", s.text(R.id.tv_show_application_of_nickname));
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.iv_show_user_ph).getVisibility());
        assertTrue(s.shows(R.id.iv_show_application_of_avatar, R.drawable.main_person));

        // The menu key: the screen has no options menu.
        s.activity.openOptionsMenu();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        // Back: a toast, then home within 2 s.
        s.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        s.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(s.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    private static android.view.Menu menu(MainScreen s) {
        return ((NavigationView) s.activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Performs the drawer item and idles the main looper, so the work it posts runs before the
     * caller asserts.
     */
    private static void select(MainScreen s, int item) {
        menu(s).performIdentifierAction(item, 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the more menu, taps the entry with the given id in its dialog, and then idles so any
     * dialog or toast it causes is in place.
     */
    private static void more(MainScreen s, int item) throws Exception {
        s.click(R.id.iv_more);
        s.dialogWith(item).findViewById(item).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Turns the picker's wheels to the given rows, then taps the button with that text (if any). */
    private static void pick(Dialog picker, String button, int... rows) {
        // Collects the dialog's whole view tree, parents before children, so the wheels are found
        // in layout order.
        List<View> views = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), views);
        int w = 0;
        for (View v : views) {
            // Visible wheels take the rows in order. Hidden wheels are skipped, and wheels beyond
            // rows.length keep their value, so pick(date, null, 3) changes only the first visible
            // wheel.
            if (v instanceof NumberPicker && v.getVisibility() == View.VISIBLE && w < rows.length) {
                ((NumberPicker) v).setValue(rows[w++]);
            }
        }
        for (View v : views) {
            // Every TextView whose text equals button is clicked; this includes buttons, since
            // Button extends TextView. A null button means nothing is clicked.
            if (button != null && v instanceof TextView && button.equals(((TextView) v).getText().toString())) {
                v.performClick();
            }
        }
        // Idles so that the click's effects are complete before returning.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static void collect(View v, List<View> out) {
        // Adds the view first and then each child recursively, in pre-order.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
