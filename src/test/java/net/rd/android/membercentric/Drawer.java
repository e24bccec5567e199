// Test helper: the home screen's navigation drawer as a user works it (open it, tap a row).
package net.rd.android.membercentric;

import android.app.Activity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.model.MainMenuItem;

public final class Drawer {
    private Drawer() {
    }

    /**
     * Opens the drawer (as a swipe would, without the animation; closing it first if it is open)
     * and lets what that starts run.
     */
    public static void open(Activity home) {
        DrawerLayout layout = home.findViewById(R.id.drawer_layout);
        layout.closeDrawer(home.findViewById(R.id.nav_menu), false);
        layout.openDrawer(home.findViewById(R.id.nav_menu), false);
        AppHost.settle();
    }

    /** Taps the first row with that id and returns the activity in front afterwards. */
    public static Activity tap(Activity home, String id) {
        ListView list = home.findViewById(R.id.nav_menu);
        int row = indexOf(home, id);
        if (row < 0) throw new AssertionError("No drawer row " + id);
        list.performItemClick(null, row, row);
        return AppHost.settle();
    }

    /** The position of the first row with that id, or -1. */
    public static int indexOf(Activity home, String id) {
        ListView list = home.findViewById(R.id.nav_menu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.equals(((MainMenuItem) list.getAdapter().getItem(i)).getId())) return i;
        }
        return -1;
    }

    /** The fragment the home screen shows. */
    public static Object content(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
