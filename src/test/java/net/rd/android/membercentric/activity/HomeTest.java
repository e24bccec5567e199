/*
 * Signs in and checks that the home is a MainActivity showing discussions first. It then reads the
 * MainMenuItem ids from the drawer adapter, taps the events entry and expects the content frame to
 * switch to EventsFragment.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionsFragment;
import net.rd.android.membercentric.fragment.EventsFragment;
import net.rd.android.membercentric.model.MainMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** J16 the home: the drawer built from the org's menu items, and a drawer item's screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void drawerListsTheTenantsMenuAndOpensAnItem() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        assertTrue(home instanceof MainActivity);
        assertTrue(content(home) instanceof DiscussionsFragment);

        ListView drawer = home.findViewById(R.id.nav_menu);
        List<String> ids = new ArrayList<>();
        // Ids are collected from the adapter in drawer order, so indexOf below gives the position
        // to tap.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            ids.add(((MainMenuItem) drawer.getAdapter().getItem(i)).getId());
        }
        assertTrue(ids.toString(), ids.contains("torino://current-tenant/inbox"));
        assertTrue(ids.toString(), ids.contains("torino://current-tenant/all-discussions"));
        // The RSS entry is matched by prefix, so any suffix after the rss path is accepted.
        assertTrue(ids.toString(), ids.stream().anyMatch(id -> id.startsWith("torino://current-tenant/rss")));

        int events = ids.indexOf("torino://current-tenant/events");
        // The position doubles as the row id, and no row view is passed.
        drawer.performItemClick(null, events, events);
        // The fragment swap is checked only after settling.
        AppHost.settle();
        assertTrue(content(home) instanceof EventsFragment);
    }

    /**
     * The fragment now in the content frame, or null if there is none.
     */
    private static Object content(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
