// Test helper for the profile, people and discussion tests: a member signed in on the login
// screen, the drawer's rows, the toolbar's menu items and searches, and the screen's fragment.
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.MainMenuItem;
import net.rd.android.membercentric.model.Organization;

import static org.robolectric.Shadows.shadowOf;

final class Member {
    static final String DRAWER = "torino://current-tenant/";

    private Member() {
    }

    /** Signs in on the org search and login screens and passes the widget onboarding. */
    static Activity signIn(String tenant, String user, String password) {
        AppHost.launch();
        Activity search = AppHost.settle();
        ListView orgs = search.findViewById(R.id.orgList);
        for (int i = 0; i < orgs.getAdapter().getCount(); i++) {
            if (((Organization) orgs.getAdapter().getItem(i)).getTenantCode().equals(tenant)) {
                orgs.performItemClick(null, i, i);
            }
        }
        Activity login = AppHost.settle();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        AppHost.settle().findViewById(R.id.next).performClick();
        return AppHost.settle();
    }

    /** Signs in, then starts the app again from its launcher, which lands on the discussions. */
    static Activity home(String tenant, String user, String password) {
        signIn(tenant, user, password);
        AppHost.launch();
        return AppHost.settle();
    }

    /** Picks the drawer's community filter (0 mine, 1 those I can join, 2 all). */
    static void communityFilter(Activity home, int choice) {
        ListView drawer = home.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MainMenuItem) drawer.getAdapter().getItem(i)).getId().equals("_COMMUNITIES_HEADER")) {
                drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.filterButton).performClick();
            }
        }
        AppHost.settle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("CommunityFilterDialog");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, choice, choice);
        AppHost.settle();
    }

    /** Taps the drawer row with the given id (after the drawer prefix). */
    static Fragment drawer(Activity home, String id) {
        ListView drawer = home.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MainMenuItem) drawer.getAdapter().getItem(i)).getId().equals(DRAWER + id)) {
                drawer.performItemClick(null, i, i);
            }
        }
        AppHost.settle();
        return content(home, R.id.content_frame);
    }

    /** Submits a search in the toolbar's search view. */
    static void search(Activity activity, String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(text, true);
        AppHost.settle();
    }

    /** Hands the result a finished activity set to the one that started it, as the system does. */
    static void returnResult(Activity from, Activity to) {
        AppHost.settle();
        if (!from.isFinishing() && !from.isDestroyed()) throw new AssertionError(from + " did not finish");
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppHost.settle();
    }

    /** The fragment shown in a container of an activity. */
    static Fragment content(Activity activity, int container) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(container);
    }

    /** Picks an item of the activity's toolbar menu as a tap would, and lets it finish. */
    static void menu(Activity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (!toolbar.getMenu().performIdentifierAction(item, 0)) throw new AssertionError("No menu item " + item);
        AppHost.settle();
    }
}
