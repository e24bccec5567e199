// Test helper for the profile, people and discussion tests: a member signed in on the login
// screen, the drawer's rows, a finished screen's result, and the screen's fragment.
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.MainMenuItem;

import static org.robolectric.Shadows.shadowOf;

final class Member {
    static final String DRAWER = "torino://current-tenant/";

    private Member() {
    }

    /** Signs in on the org search and login screens and passes the widget onboarding. */
    static Activity signIn(String tenant, String user, String password) {
        Activity login = OrgSteps.pick(tenant);
        OrgSteps.signIn(login, user, password);
        AppHost.settle().findViewById(R.id.next).performClick();
        return AppHost.settle();
    }

    /** Signs in, then starts the app again from its launcher, which lands on the discussions. */
    static Activity home(String tenant, String user, String password) {
        signIn(tenant, user, password);
        AppHost.launch();
        return AppHost.settle();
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
}
