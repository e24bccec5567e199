/*
 * Drives the volunteer-opportunity screens through the UI. It covers the list opened from the
 * drawer entry DRAWER_ID, with its all/mine buttons and the toolbar search, and the detail pager
 * with its web link and its volunteer or withdraw button. Each test signs in with Screens.home and
 * opens the drawer item to get the VolunteerFragment. It then reads the list through Screens.rows
 * as text. Changes made on the detail page are checked twice: on the page itself, and again after
 * the list is reopened from the drawer.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.fragment.VolunteerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J82 volunteer opportunities (all / mine; search), J83 an opportunity and its web page, J84
 * volunteer for one, J85 withdraw. Each test that writes uses its own opportunity.
 */
@RunWith(RobolectricTestRunner.class)
public class VolunteerTest {
    /**
     * Drawer menu id that every test passes to Screens.openDrawerItem to reach the volunteer list.
     */
    private static final String DRAWER_ID = "torino://current-tenant/volunteer";

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theListShowsOpenOpportunitiesMineAndSearchResults() {
        Activity home = Screens.home("harbor", "ben.okafor", "Harbor-Ben-2");
        Fragment volunteer = Screens.openDrawerItem(home, DRAWER_ID);
        assertTrue(volunteer instanceof VolunteerFragment);
        ListView list = volunteer.getView().findViewById(R.id.volunteerListView);

        // Screens.rows gives the whole list as one string here, so each contains check matches
        // text anywhere in the list, not within a single row.
        String rows = Screens.rows(list);
        assertTrue(rows, rows.contains("Beach clean-up") && rows.contains("Open; 10 slots available"));
        assertTrue(rows, rows.contains("Technical review panel") && rows.contains("Full; 0 slots available"));
        assertTrue(rows, rows.contains("STEM school outreach"));
        assertFalse(rows, rows.contains("Mentoring evening"));

        // Mine narrows the list to this account's own applications, each shown with its status,
        // such as Applied.
        volunteer.getView().findViewById(R.id.volunteerButtonMine).performClick();
        rows = Screens.rows(list);
        assertTrue(rows, rows.contains("Conference registration desk") && rows.contains("Applied"));
        assertFalse(rows, rows.contains("Beach clean-up"));

        volunteer.getView().findViewById(R.id.volunteerButtonAll).performClick();
        // The search item belongs to the home activity's toolbar, not to the fragment's view, so
        // it is looked up on home.
        MenuItem search = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("BEACH", true);
        // The query is submitted by passing true to setQuery. waitUntil then polls until a row
        // that does not match is gone, because the filtered list does not appear at once. The
        // uppercase query still finds the mixed-case title, so matching ignores case.
        AppHost.waitUntil(() -> !Screens.rows(list).contains("STEM school outreach"));
        rows = Screens.rows(list);
        assertTrue(rows, rows.contains("Beach clean-up"));
        assertFalse(rows, rows.contains("Technical review panel"));

        // Back from a result, closing the search lists all again
        Screens.tapRow(list, "Beach clean-up").finish();
        // Finishing the detail screen and settling brings home back to the front before the search
        // is closed.
        AppHost.settle();
        search.collapseActionView();
        // Collapsing the search view must bring the unfiltered list back, including rows the query
        // had hidden.
        AppHost.waitUntil(() -> Screens.rows(list).contains("STEM school outreach"));
    }

    @Test
    public void leavingTheAppDuringTheFirstLoadLoadsAgainOnReturn() {
        Activity home = Screens.home("harbor", "ben.okafor", "Harbor-Ben-2");
        // The drawer item is opened inside leaveWhileLoading, so the app is left while the list's
        // first load is still under way.
        AppHost.leaveWhileLoading(() -> Screens.openDrawerItem(home, DRAWER_ID));
        // The fragment is read back from home's content area, since the open inside the lambda
        // gives nothing back to this test.
        Fragment volunteer = Screens.content(home);
        ListView list = volunteer.getView().findViewById(R.id.volunteerListView);
        // Rows are read only once loading has ended and the list has an adapter. Until then
        // Screens.rows would find nothing.
        AppHost.waitUntil(() -> Screens.notLoading(home) && list.getAdapter() != null);
        assertTrue(Screens.rows(list).contains("Beach clean-up"));

        // Leaving once the list shows keeps it
        AppHost.leaveWhileLoading(() -> { });
        // A second trip away, made after the list has loaded, must leave the shown rows in place.
        assertTrue(Screens.rows(list).contains("Beach clean-up"));
    }

    @Test
    public void anOpportunityShowsItsDetailsAndOpensItsWebPage() {
        Activity home = Screens.home("harbor", "ben.okafor", "Harbor-Ben-2");
        Fragment volunteer = Screens.openDrawerItem(home, DRAWER_ID);
        // Tapping a row opens a pager of opportunities, and Screens.currentPage gives the page of
        // the tapped row.
        Activity detail = Screens.tapRow(volunteer.getView().findViewById(R.id.volunteerListView), "STEM school outreach");
        assertTrue(detail instanceof VolunteerOpportunityDetailActivity);

        View page = Screens.currentPage(detail).getView();
        List<String> texts = AppHost.texts(page);
        assertTrue(texts.toString(), texts.contains("STEM school outreach"));
        assertTrue(texts.toString(), texts.contains("Young Engineers"));
        assertTrue(texts.toString(), texts.contains("Talk to secondary-school pupils about engineering careers."));
        assertTrue(texts.toString(), texts.contains("A background check is required."));
        assertTrue(texts.toString(), texts.contains("Volunteers needed: 2"));
        assertTrue(texts.toString(), texts.contains("Volunteer points: 15"));
        // For this account and opportunity, the action button uses the default Volunteer label.
        assertEquals("Volunteer", ((Button) page.findViewById(R.id.volunteerDetailAction)).getText().toString());

        page.findViewById(R.id.volunteerDetailLink).performClick();
        // nextStarted returns the intent that the link tap started. It is a view intent whose URL
        // names the opportunity in Key and carries the tenant's stored auth token as ssoToken.
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri link = browser.getData();
        assertEquals("b1000000-0000-4000-8000-000000000002", link.getQueryParameter("Key"));
        assertEquals(PreferencesManager.getAuthToken(detail, "harbor").getToken(), link.getQueryParameter("ssoToken"));

        // The first row, whose sign-up is not online, offers no action
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(0);
        // Settling lets the pager bind page 0 before currentPage reads it.
        AppHost.settle();
        page = Screens.currentPage(detail).getView();
        assertTrue(AppHost.texts(page).contains("Beach clean-up"));
        // This opportunity takes no online sign-up, so the action button is hidden entirely rather
        // than disabled.
        assertEquals(View.GONE, page.findViewById(R.id.volunteerDetailAction).getVisibility());
    }

    @Test
    public void volunteeringShowsOnTheScreenAndInTheNextRead() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment volunteer = Screens.openDrawerItem(home, DRAWER_ID);
        Activity detail = Screens.tapRow(volunteer.getView().findViewById(R.id.volunteerListView), "Conference registration desk");
        View page = Screens.currentPage(detail).getView();
        Button action = page.findViewById(R.id.volunteerDetailAction);
        assertEquals("Volunteer", action.getText().toString());

        // After the tap, waitUntil polls until the label turns to Withdraw, which shows the
        // sign-up went through and the page was refreshed with the new status and space count.
        action.performClick();
        AppHost.waitUntil(() -> action.getText().toString().equals("Withdraw"));
        assertTrue(AppHost.texts(page).contains("Your application: Applied"));
        assertTrue(AppHost.texts(page).contains("Spaces available: 2"));

        detail.finish();
        AppHost.settle();
        // Reopening the list from the drawer reads the opportunities again, so the Applied status
        // must come from that read and not from the detail screen.
        volunteer = Screens.openDrawerItem(home, DRAWER_ID);
        volunteer.getView().findViewById(R.id.volunteerButtonMine).performClick();
        String rows = Screens.rows(volunteer.getView().findViewById(R.id.volunteerListView));
        // The bracket and the comma tie the title to the start of a row and Applied to the end of
        // a row in the text Screens.rows builds.
        assertTrue(rows, rows.contains("[Conference registration desk, "));
        assertTrue(rows, rows.contains(", Applied]"));
    }

    @Test
    public void withdrawingShowsOnTheScreenAndInTheNextRead() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment volunteer = Screens.openDrawerItem(home, DRAWER_ID);
        volunteer.getView().findViewById(R.id.volunteerButtonMine).performClick();
        Activity detail = Screens.tapRow(volunteer.getView().findViewById(R.id.volunteerListView), "STEM school outreach");
        View page = Screens.currentPage(detail).getView();
        Button action = page.findViewById(R.id.volunteerDetailAction);
        // In the mine list this opportunity already has an application, so its page offers
        // Withdraw instead of Volunteer.
        assertEquals("Withdraw", action.getText().toString());

        action.performClick();
        AppHost.waitUntil(() -> action.getText().toString().equals("Volunteer"));
        // Withdrawing flips the button back to Volunteer and records the application as Withdrawn,
        // not removed.
        assertTrue(AppHost.texts(page).contains("Your application: Withdrawn"));

        detail.finish();
        AppHost.settle();
        volunteer = Screens.openDrawerItem(home, DRAWER_ID);
        volunteer.getView().findViewById(R.id.volunteerButtonMine).performClick();
        String rows = Screens.rows(volunteer.getView().findViewById(R.id.volunteerListView));
        assertTrue(rows, rows.contains("Withdrawn]"));
        // After the withdrawal, no row of this account may still end in Applied.
        assertFalse(rows, rows.contains("Applied]"));
    }

    @Test
    public void aCustomLabelRenamesTheActionAndAnEmptyMineListSaysSo() {
        // This second tenant uses its own wording: Sign Up for the action and People needed for
        // the count. This account also has no applications there.
        Activity home = Screens.home("meadow", "maria.santos", "Meadow-Maria-1");
        Fragment volunteer = Screens.openDrawerItem(home, DRAWER_ID);
        volunteer.getView().findViewById(R.id.volunteerButtonMine).performClick();
        TextView none = volunteer.getView().findViewById(R.id.volunteerNoItems);
        // The empty-list message is polled for, since it is set only once the mine read has
        // finished.
        AppHost.waitUntil(() -> none.getText().toString().equals("You have not signed up for any opportunities."));
        assertEquals(View.VISIBLE, none.getVisibility());
        // When mine is empty, the message replaces the list, and the list view is set to GONE.
        assertEquals(View.GONE, volunteer.getView().findViewById(R.id.volunteerListView).getVisibility());

        volunteer.getView().findViewById(R.id.volunteerButtonAll).performClick();
        Activity detail = Screens.tapRow(volunteer.getView().findViewById(R.id.volunteerListView), "Student open day guide");
        View page = Screens.currentPage(detail).getView();
        assertEquals("Sign Up", ((Button) page.findViewById(R.id.volunteerDetailAction)).getText().toString());
        assertTrue(AppHost.texts(page).contains("People needed: 3"));
    }
}
