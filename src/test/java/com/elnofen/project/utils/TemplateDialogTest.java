/*
 * Checks the template picker against the stub server. Opening the dialog loads the groups, then
 * the sizes of the first group, then the styles of the first size, and clicking a group or a size
 * reloads the lists below it. The replies arrive off the main thread, so the test polls with await
 * until the lists show the expected counts and first names. Clicking a style hands its image
 * address, name, size and four margin values to the listener and closes the dialog; the address is
 * then fetched from the same server.
 */
package com.elnofen.project.utils;

import android.app.Activity;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.elnofen.project.R;
import com.elnofen.stub.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import static com.elnofen.project.MainScreen.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplateDialogTest {
    /**
     * Base address of the shared stub server, set once for the class; the picked image's address
     * is expected under it.
     */
    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void picksGroupSizeAndStyleFromTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A final array, because the anonymous listener cannot assign a local variable; arraycopy
        // fills it with the seven callback arguments in order.
        final String[] chosen = new String[7];
        final TemplateDialog picker = new TemplateDialog(activity);
        picker.setClickListener(new TemplateDialog.ClickListener() {
            @Override
            public void itemClick(String url, String name, String size, String left, String top, String right, String bottom) {
                String[] got = {url, name, size, left, top, right, bottom};
                System.arraycopy(got, 0, chosen, 0, 7);
            }
        });
        picker.show();
        final ExpandableListView tree = picker.findViewById(R.id.test_mould_size);
        final ListView styles = picker.findViewById(R.id.lv_show_mould_style);

        // Opening loads the groups, the sizes of the first group and the styles of its first size.
        await("the first styles", () -> styles.getChildCount() == 2
                && firstName(styles).equals("纯白 40x30"));
        // The server gives three groups, with two sizes in the first; each group is a map whose
        // name key holds the shown label.
        assertEquals(3, tree.getExpandableListAdapter().getGroupCount());
        assertEquals("价格标签", ((Map<?, ?>) tree.getExpandableListAdapter().getGroup(1)).get("name"));
        assertEquals(2, tree.getExpandableListAdapter().getChildrenCount(0));

        // A group with no sizes, then the first again: its sizes come back.
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 2);
        await("no sizes", () -> tree.getExpandableListAdapter().getChildrenCount(2) == 0);
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        await("the first sizes again", () -> tree.getExpandableListAdapter().getChildrenCount(0) == 2);

        // The second group: its sizes, then the styles of its first size. The answers change the
        // lists only when the main thread takes them, not while it is busy (laying them out).
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        // The sleep leaves time for the replies but runs no main-thread tasks, so the sizes still
        // read 40x30 and the styles are still the first group's. Only after await do the new lists
        // apply, making the second group's first size 60x40.
        Thread.sleep(1000);
        assertEquals("40x30", ((Map<?, ?>) tree.getExpandableListAdapter().getChild(1, 0)).get("name"));
        assertEquals("纯白 40x30", firstName(styles));
        await("the second group's styles", () -> styles.getChildCount() == 3
                && firstName(styles).equals("红头 60x40"));
        assertEquals("60x40", ((Map<?, ?>) tree.getExpandableListAdapter().getChild(1, 0)).get("name"));

        // Its second size, then the one style of that size.
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 1);
        await("the 30x20 styles", () -> styles.getChildCount() == 1
                && firstName(styles).equals("纯白 30x20"));
        // Clicks the only style, then idles the looper so pending main-thread work is done before
        // the listener's values and the dialog's state are checked.
        styles.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The four margin values arrive as strings, all "1" for this style.
        assertArrayEquals(new String[]{server + "/model/img/221.png", "纯白 30x20", "30x20", "1", "1", "1", "1"}, chosen);
        assertFalse(picker.isShowing());
        // A real HTTP request confirms that the stub server serves the picked image as a PNG.
        HttpURLConnection image = (HttpURLConnection) new URL(chosen[0]).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/png", image.getContentType());
    }

    /**
     * Gives an empty string for an empty adapter, so the await conditions can compare before the
     * data arrives; a missing name becomes "null".
     */
    private static String firstName(ListView list) {
        return list.getAdapter().getCount() == 0 ? "" : String.valueOf(((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
    }
}
