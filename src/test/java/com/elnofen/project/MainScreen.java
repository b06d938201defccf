package com.elnofen.project;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnofen.project.adapter.BannerAdapter;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.bean.ModelEntity;
import com.elnofen.project.utils.RichEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user does; the app's worker threads are real, so waits run the main looper. */
public class MainScreen {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private MainScreen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app (permissions granted before), closes the update prompt of the silent version check. */
    public static MainScreen launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The page position is static and outlives a test; a start opens on page 0, as the first one does.
        ReflectionHelpers.setStaticField(MainActivity.class, "m_itemPosition", 0);
        final MainScreen screen = new MainScreen(Robolectric.buildActivity(MainActivity.class).setup());
        Dialog update = screen.dialogWith(R.id.tv_update_later);
        update.findViewById(R.id.tv_update_later).performClick();
        await("the current label drawn", () -> screen.text(R.id.tv_show_label_name).length() > 0);
        return screen;
    }

    /** A label with gravity 1, for a test to complete and save with SavedEntityMng before the launch. */
    public static MainModelEntity labelEntity(int id, String name, String size, String content) {
        MainModelEntity label = new MainModelEntity();
        label.entity.setId(id);
        label.entity.setItemName(name);
        label.entity.setItemSize(size);
        label.entity.setItemContent(content);
        label.entity.setItemGravity("1");
        return label;
    }

    public void restart() {
        controller.pause().stop().destroy();
    }

    /**
     * The one wait of the tests: runs the main looper, advancing its clock, until the condition gives a value
     * other than null or false (15 s at most), and returns it. The app's worker threads are real threads.
     */
    public static <T> T await(String what, Callable<T> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value;
            try {
                value = condition.call();
            } catch (RuntimeException e) {
                value = null;
            }
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    public Dialog dialogWith(final int viewId) throws Exception {
        return await("a dialog with " + activity.getResources().getResourceEntryName(viewId), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(viewId) != null) return d;
            }
            return null;
        });
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether an ImageView shows the picture of a drawable resource. */
    public boolean shows(int viewId, int drawableId) {
        Drawable d = ((ImageView) activity.findViewById(viewId)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap()
                .sameAs(((BitmapDrawable) activity.getDrawable(drawableId)).getBitmap());
    }

    public RecyclerView pager() {
        return activity.findViewById(R.id.recycler_view);
    }

    public int pages() {
        return pager().getAdapter().getItemCount();
    }

    public ModelEntity label(int page) {
        return ((BannerAdapter) pager().getAdapter()).getData().get(page).entity;
    }

    /** Swipes the pager to a page and waits until the page's name is shown. */
    public void swipeTo(final int page) throws Exception {
        pager().smoothScrollToPosition(page);
        final String name = page == 0 ? "纯白" : label(page).getItemName();
        await("page " + page, () -> name.equals(text(R.id.tv_show_label_name))
                && ((android.support.v7.widget.LinearLayoutManager) pager().getLayoutManager()).findFirstCompletelyVisibleItemPosition() == page);
    }

    public View page(int page) {
        return pager().getLayoutManager().findViewByPosition(page);
    }

    public RichEditText editor(int page) {
        return page(page).findViewById(R.id.et_show_banner_thing);
    }

    /** The preview image of a page once drawn. */
    public Bitmap preview(final int page) throws Exception {
        return await("the preview of page " + page, () -> {
            ImageView iv = page(page).findViewById(R.id.iv_preview_view);
            Drawable d = iv.getDrawable();
            return iv.getVisibility() == View.VISIBLE && d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        });
    }

    /** The frames of server answers (under OkHttpUtil.post) that keep a thread not in `before` in Looper.loop. */
    public static String loopingCallbacks(java.util.Set<Thread> before) {
        StringBuilder found = new StringBuilder();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            String frames = java.util.Arrays.toString(t.getValue());
            int loop = frames.lastIndexOf("android.os.Looper.loop(");
            int post = frames.indexOf("OkHttpUtil.post(", Math.max(loop, 0));
            if (!before.contains(t.getKey()) && loop >= 0 && post > 0) found.append(frames, loop, post).append('\n');
        }
        return found.toString();
    }

    public static int darkPixels(Bitmap bmp) {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int p = bmp.getPixel(x, y);
                if (Color.alpha(p) > 128 && Color.red(p) + Color.green(p) + Color.blue(p) < 200) n++;
            }
        }
        return n;
    }

    /**
     * Robolectric has no soft keyboard: opens the toolbar the app shows above it, as its keyboard listener does.
     */
    public View keyboardToolbar() throws Exception {
        Method show = MainActivity.class.getDeclaredMethod("showKeyboardTopPopupWindow", int.class, int.class);
        show.setAccessible(true);
        show.invoke(activity, 0, 600);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(true, popup.isShowing());
        return popup.getContentView();
    }

    /** A tap outside the editor: the app hides the keyboard and leaves the editor. */
    public void tapOutside() {
        // Robolectric's Activity.getCurrentFocus answers only what the shadow was told: the window's focus.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        long t = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 2, 2, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
