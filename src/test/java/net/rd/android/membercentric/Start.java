// The start: runs the app on Robolectric as its host. Run through the README's start command.
// With -Dtenant, -Duser and -Dpassword it also signs in as that user on the org search and login
// screens, then starts the app a second time.
package net.rd.android.membercentric;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import net.rd.android.membercentric.model.Organization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Screens are laid out at 411dp by 1600dp. The printed texts come from that layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class Start {
    @Test
    public void start() {
        // Preparation comes first. The first launch and every later step run on the host it sets
        // up.
        AppHost.prepare();
        Activity screen = launchAndSettle();
        print(screen);

        String tenant = System.getProperty("tenant");
        // A missing or empty tenant ends the run after the first screen. User and password are
        // read only when a tenant is given.
        if (tenant == null || tenant.isEmpty()) return;

        ListView orgs = screen.findViewById(R.id.orgList);
        // The loop does not stop at a match, so every row whose tenant code equals the property is
        // clicked. When none matches, nothing is clicked and the steps below act on whatever
        // screen is in front.
        for (int i = 0; i < orgs.getAdapter().getCount(); i++) {
            if (((Organization) orgs.getAdapter().getItem(i)).getTenantCode().equals(tenant)) {
                orgs.performItemClick(null, i, i);
            }
        }
        // Settling after the row click returns the activity now in front, which must hold the
        // username, password and login views.
        Activity login = AppHost.settle();
        ((EditText) login.findViewById(R.id.username)).setText(System.getProperty("user"));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password"));
        // Settling lets the login click's work run before the resulting screen is printed.
        login.findViewById(R.id.login).performClick();
        print(AppHost.settle());

        System.out.println("Second start");
        // The app is launched once more after signing in, and that screen and its drawer are
        // printed too.
        print(launchAndSettle());
    }

    /**
     * Launches the app and returns the activity in front once the work it started has run.
     */
    private static Activity launchAndSettle() {
        AppHost.launch();
        return AppHost.settle();
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppHost.texts(screen)) System.out.println("  " + text);

        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // findViewById gives null on screens without a drawer layout, and that skips the drawer
        // part.
        if (drawer != null) {
            // The drawer opens without animation, and the code then waits for isDrawerOpen, so the
            // drawer reports open before its rows are read.
            drawer.openDrawer(GravityCompat.START, false);
            AppHost.waitUntil(() -> drawer.isDrawerOpen(GravityCompat.START));
            System.out.println("Drawer:");
            for (String text : AppHost.texts(screen.findViewById(R.id.nav_menu))) System.out.println("  " + text);
            // Closing again without animation leaves the screen as it was for the next step.
            drawer.closeDrawer(GravityCompat.START, false);
        }
    }
}
