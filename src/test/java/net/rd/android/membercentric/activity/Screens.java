// Test helper for the announcement, event, volunteering and feed tests: the drawer, list rows and
// the page in view of a detail pager, reached as a user reaches them.
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.MainMenuItem;

final class Screens {
    private Screens() {
    }

    /** Signs in as AppHost.signedIn does and returns the home screen once it is in front. */
    static Activity home(String tenant, String user, String password) {
        Activity screen = AppHost.signedIn(tenant, user, password);
        for (int i = 0; i < 20 && !(screen instanceof MainActivity); i++) screen = AppHost.settle();
        if (!(screen instanceof MainActivity)) throw new AssertionError("Not home: " + screen);
        return screen;
    }

    /** Taps the first drawer row whose id starts with the given id; returns the content fragment. */
    static Fragment openDrawerItem(Activity home, String id) {
        ListView drawer = home.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MainMenuItem && ((MainMenuItem) item).getId().startsWith(id)) {
                drawer.performItemClick(null, i, i);
                AppHost.settle();
                return content(home);
            }
        }
        throw new AssertionError("No drawer row " + id);
    }

    /** Whether the screen shows no loading dialog. */
    static boolean notLoading(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null;
    }

    static Fragment content(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The row views' texts, one string per row (header rows included), once the list is filled. */
    static String rows(ListView list) {
        AppHost.waitUntil(() -> list.getAdapter() != null);
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append(AppHost.texts(adapter.getView(i, null, list))).append('\n');
        }
        return out.toString();
    }

    /** Taps the row that shows the given text and returns the screen in front afterwards. */
    static Activity tapRow(ListView list, String text) {
        AppHost.waitUntil(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (AppHost.texts(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return AppHost.settle();
            }
        }
        throw new AssertionError("No row " + text + " in " + rows(list));
    }

    /** The page in view of the detail pager hosted by the activity. */
    static Fragment currentPage(Activity activity) {
        for (Fragment host : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment page : host.getChildFragmentManager().getFragments()) {
                if (page.isMenuVisible() && page.getView() != null) return page;
            }
        }
        throw new AssertionError("No page in view");
    }
}
