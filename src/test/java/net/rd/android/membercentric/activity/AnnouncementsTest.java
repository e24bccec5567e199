/*
 * Signs in as the same harbor user in each test and checks the announcements: which rows the list
 * shows, that the list still fills in when the screen is left during its first load, and what a
 * tapped announcement's page shows and where its link leads. Screens finds the drawer row by its
 * id and reads rows and pages. AppHost settles the app after each action and hands back the
 * intents the app starts, so a browser launch can be checked without leaving the test.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.fragment.AnnouncementsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J57 the announcements list, J58 an announcement and its link. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {
    @Before
    public void setUp() {
        // Runs before each test, so every test signs in on a freshly prepared host.
        AppHost.prepare();
    }

    @Test
    public void theListShowsTheAnnouncementTypesTheCatalogNames() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        // The drawer row is chosen by its id, not by its label.
        Fragment list = Screens.openDrawerItem(home, "torino://current-tenant/announcements");
        assertTrue(list instanceof AnnouncementsFragment);

        // All row texts come back as one string, which serves both for the contains checks and as
        // the failure message.
        String rows = Screens.rows(list.getView().findViewById(R.id.announcementsListView));
        assertTrue(rows, rows.contains("Conference registration is open"));
        assertTrue(rows, rows.contains("New site safety guidance"));
        assertTrue(rows, rows.contains("Office closed for the holiday"));
        // Typed "social": not among the catalog's types "general,safety"
        assertFalse(rows, rows.contains("Bridge Design meetup"));
    }

    @Test
    public void leavingDuringTheFirstLoadLoadsAgainOnReturn() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        // The drawer tap runs inside leaveWhileLoading, so the screen is left while its first load
        // is still running. The content fragment is read only after the call returns.
        AppHost.leaveWhileLoading(() -> Screens.openDrawerItem(home, "torino://current-tenant/announcements"));
        Fragment list = Screens.content(home);
        // No loading dialog may be left behind by the interrupted load.
        assertNull(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        String rows = Screens.rows(list.getView().findViewById(R.id.announcementsListView));
        assertTrue(rows, rows.contains("Conference registration is open"));
    }

    @Test
    public void anAnnouncementShowsItsTextAndOpensItsLink() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment list = Screens.openDrawerItem(home, "torino://current-tenant/announcements");
        Activity detail = Screens.tapRow(list.getView().findViewById(R.id.announcementsListView), "Conference registration is open");
        assertTrue(detail instanceof AnnouncementDetailActivity);

        View page = Screens.currentPage(detail).getView();
        List<String> texts = AppHost.texts(page);
        assertTrue(texts.toString(), texts.contains("Conference registration is open"));
        assertTrue(texts.toString(), texts.contains("Register for the Harbor Engineering Conference before the early-bird deadline."));
        // Only the start and the relative age are checked, so the posted date between them may
        // vary.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Posted ") && t.endsWith("(2 days ago)")));

        page.findViewById(R.id.announcementDetailLink).performClick();
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri link = browser.getData();
        // The query is cleared before the comparison because the link carries an ssoToken
        // parameter added to the base address.
        assertEquals("https://harbor.example.org/conference", link.buildUpon().clearQuery().build().toString());
        // That parameter must equal the auth token stored for the harbor tenant.
        assertEquals(PreferencesManager.getAuthToken(detail, "harbor").getToken(), link.getQueryParameter("ssoToken"));

        // The next announcement has no link
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        // Settling lets the pager show page 1, the second announcement, before its view is read.
        AppHost.settle();
        page = Screens.currentPage(detail).getView();
        assertTrue(AppHost.texts(page).contains("New site safety guidance"));
        assertEquals(View.GONE, page.findViewById(R.id.announcementDetailLink).getVisibility());
    }
}
