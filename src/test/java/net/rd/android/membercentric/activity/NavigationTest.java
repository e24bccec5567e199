/*
 * Robolectric tests drive the signed-in home screen through its navigation drawer. Each test
 * checks what a destination shows or launches: the profile hero and inbox badge, the community
 * filter, custom links, the site link, the about page, the companion app and sponsor banners. Each
 * test starts from AppHost.prepare(), signs in to a seeded tenant and taps drawer rows through
 * OrgSteps. It then inspects the fragment in the content frame or the next intent the app started.
 * Expected values such as the unread count are read back from the network layer, so the assertions
 * follow the seeded data.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.Gateway;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.fragment.AboutFragment;
import net.rd.android.membercentric.fragment.CommunityFragment;
import net.rd.android.membercentric.fragment.EventsentialFragment;
import net.rd.android.membercentric.fragment.WebviewFragment;
import net.rd.android.membercentric.model.MainMenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16 the profile hero and unread badge; J17 communities and their
 * filter; J18 custom links; J19 the org's site; J20 about, support and feedback; J21 the companion
 * app; J22 sponsorship banners.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Prefix of the drawer ids of built-in destinations. Appending user-profile, inbox, events,
     * view-site or about picks that row in row() and OrgSteps.tap, while tenant-defined rows are
     * tapped by label.
     */
    private static final String CT = "torino://current-tenant/";

    @Before
    public void setUp() {
        // Runs before every test, so no test depends on state left by an earlier one.
        AppHost.prepare();
    }

    @Test
    public void theDrawerShowsMyProfileHeroAndTheUnreadBadge() throws Exception {
        // Signed in on the login screen, which stores the name the hero shows
        Member.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        // settleOn repeats settle until a MainActivity is in front, because the sign-in result can
        // reach the main looper after a single settle has ended.
        Activity home = OrgSteps.settleOn(MainActivity.class);

        // row() renders the adapter view at this id's position, so the hero is checked as the
        // drawer adapter builds it.
        View hero = row(home, CT + "user-profile");
        assertEquals("Ada Lind", ((TextView) hero.findViewById(R.id.heroTitle)).getText().toString());
        assertEquals("Harbor Engineers Society", ((TextView) hero.findViewById(R.id.heroSubtitle)).getText().toString());

        // The badge shows the server's unread count (seeded with one unread message for ada)
        String profile = (String) NetworkManager.getInstance().getUserProfileJson(home, "harbor", null, false, true).data;
        // The expected count comes from the same profile request the app makes, fetched here
        // directly, so the check stays right if the seeded count changes.
        int unread = new JSONObject(profile).getInt("UnreadMessageCount");
        // The stored count is compared first, so the badge is not read before the app has saved
        // the server's value.
        AppHost.waitUntil(() -> PreferencesManager.getUnreadMessageCount(home, "harbor") == unread);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(OrgSteps.drawer(home), false);
        // Settling after the drawer opens lets work queued by opening it run before the badge row
        // is rendered.
        AppHost.settle();
        TextView badge = row(home, CT + "inbox").findViewById(R.id.badgeLabel);
        // With a count of 3 the badge must be visible and read "3". With 0 it must be gone, and
        // the text check below is skipped.
        assertEquals(unread > 0 ? View.VISIBLE : View.GONE, badge.getVisibility());
        if (unread > 0) assertEquals(String.valueOf(unread), badge.getText().toString());
        // A row without a counter, here events, must keep its badge hidden.
        assertEquals(View.GONE, row(home, CT + "events").findViewById(R.id.badgeLabel).getVisibility());
    }

    @Test
    public void theCommunitiesFilterSwitchesTheDrawersCommunitiesAndOneOpens() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // Community rows arrive after sign-in, so the test waits for a joined one before checking
        // the default filter.
        AppHost.waitUntil(() -> OrgSteps.labels(home).contains("Bridge Design"));
        assertTrue(OrgSteps.labels(home).contains(home.getString(R.string.CommunityFilterDialogMine)));
        // Under the default Mine filter, a community the user has not joined must be absent.
        assertFalse(OrgSteps.labels(home).contains("Young Engineers"));

        // Dialog index 2 selects All, seen when the All label appears. Index 1 selects can-join
        // and 0 returns to Mine.
        Taps.communityFilter(home, 2);
        AppHost.waitUntil(() -> OrgSteps.labels(home).contains(home.getString(R.string.CommunityFilterDialogAll)));
        assertTrue(OrgSteps.labels(home).containsAll(List.of("Bridge Design", "Young Engineers")));

        Taps.communityFilter(home, 1);
        AppHost.waitUntil(() -> OrgSteps.labels(home).contains(home.getString(R.string.CommunityFilterDialogCanJoin)));
        // Under the can-join filter, a community the user already belongs to drops out.
        assertFalse(OrgSteps.labels(home).contains("Bridge Design"));

        Taps.communityFilter(home, 0);
        AppHost.waitUntil(() -> OrgSteps.labels(home).contains("Coastal Works"));
        OrgSteps.tap(home, "Coastal Works");
        AppHost.settle();
        // Tapping a community row must show a CommunityFragment whose CommunityKey argument is
        // that community's key and set the action bar title to its name.
        assertTrue(content(home) instanceof CommunityFragment);
        assertEquals("a2100000-0000-4000-8000-000000000002", content(home).getArguments().getString("CommunityKey"));
        assertEquals("Coastal Works", ((AppCompatActivity) home).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void customLinksOpenInsideTheAppSignedIn() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        String token = PreferencesManager.getAuthToken(home, "harbor").getToken();
        // The index from labels() lines up with rows() because both walk the same adapter in
        // order.
        MainMenuItem benefits = OrgSteps.rows(home).get(OrgSteps.labels(home).indexOf("Member Benefits"));
        // The icon must resolve by name to the nav_globe drawable. The assertNotEquals rules out
        // both sides being 0, which getIdentifier returns when no such resource exists.
        assertEquals(home.getResources().getIdentifier("nav_globe", "drawable", home.getPackageName()), benefits.getIconResource());
        assertNotEquals(0, benefits.getIconResource());

        OrgSteps.tap(home, "Member Benefits");
        AppHost.settle();
        // The custom link opens in the in-app WebviewFragment with the current auth token appended
        // as ssoToken.
        assertEquals("https://harbor.example.org/benefits?ssoToken=" + token, loadedUrl(home));
    }

    @Test
    public void viewSiteOpensTheOrgsSiteInTheBrowserSignedIn() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        OrgSteps.tap(home, CT + "view-site");

        // The site must open through an external ACTION_VIEW intent, not in the in-app web view.
        Intent site = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://harbor.example.org?ssoToken=" + PreferencesManager.getAuthToken(home, "harbor").getToken(), site.getDataString());
    }

    @Test
    public void aboutShowsTheOrgsHelpAndItsLinksOpenSupportAndFeedbackMail() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        OrgSteps.tap(home, CT + "about");
        AppHost.settle();
        assertTrue(content(home) instanceof AboutFragment);
        WebView page = content(home).getView().findViewById(R.id.aboutContent);
        // The about text is loaded with loadDataWithBaseURL, so the shadow's last call holds the
        // HTML the fragment built.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Harbor Engineers Society connects members"));
        assertTrue(html, html.contains("Discounts and services for members."));
        assertTrue(html, html.contains("href=\"https://harbor.example.org/support\""));
        assertTrue(html, html.contains("mailto:membercentric-express@appfeedback.example"));
        // Any leftover brace-wrapped capitalised token, such as {Name}, fails the test, because it
        // means a field in the page was not filled.
        assertFalse(html, Pattern.compile("\\{[A-Z][A-Za-z]+\\}").matcher(html).find());

        // Calling the client's shouldOverrideUrlLoading plays the part of a tapped link. Each link
        // must start a view intent for its own URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://harbor.example.org/support");
        assertEquals("https://harbor.example.org/support", AppHost.nextStarted().getDataString());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:membercentric-express@appfeedback.example");
        Intent mail = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:membercentric-express@appfeedback.example", mail.getDataString());

        // With no mail app the user is told
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent nothing resolves throws, so this tap checks
        // that the app catches it and shows a toast.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:membercentric-express@appfeedback.example");
        assertEquals("No app on this device can do that.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutHidesWhatTheOrgLacks() {
        // For the meadow tenant the page must leave out the companion-app and news items and keep
        // the built-in events item, whose id carries the CT prefix.
        Activity home = AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        OrgSteps.tap(home, CT + "about");
        AppHost.settle();
        WebView page = content(home).getView().findViewById(R.id.aboutContent);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertFalse(html, html.contains("<li id=\"eventsential\">"));
        assertFalse(html, html.contains("<li id=\"news\">"));
        assertTrue(html, html.contains("<li id=\"" + CT + "events\">"));
    }

    @Test
    public void theCompanionAppOpensItsStorePageOrTheAppItself() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // The companion-app row is found by its label.
        OrgSteps.tap(home, "Harbor Events");
        AppHost.settle();
        assertTrue(content(home) instanceof EventsentialFragment);
        View screen = content(home).getView();
        assertTrue(((TextView) screen.findViewById(R.id.promoText)).getText().toString().contains("Harbor Events"));
        // Before installation the launch button is hidden, and the store badge is the only way in.
        assertEquals(View.GONE, screen.findViewById(R.id.launchIt).getVisibility());
        screen.findViewById(R.id.googlePlayBadge).performClick();
        Intent store = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.example.harborevents", store.getDataString());

        // Once install() registers the package and its launcher activity, the same row must start
        // the app itself rather than the promo screen.
        install("org.example.harborevents");
        OrgSteps.tap(home, "Harbor Events");
        Intent app = AppHost.nextStarted();
        assertEquals("org.example.harborevents", app.getComponent().getPackageName());
        // The launch carries the tenant's numeric id as TenantId. The 0 default would show up if
        // the extra were missing.
        assertEquals(4821L, app.getLongExtra("TenantId", 0));
    }

    @Test
    public void aSponsorBannerIsShownOnListsAndATapOpensTheSponsorAndIsReported() throws Exception {
        // The mark is taken before sign-in, so an impression sent as soon as the first list
        // appears still falls inside the searched log.
        int logStart = Gateway.mark();
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        tapBanner(home, logStart);
    }

    @Test
    public void anOrgWithoutSponsorsShowsNoBanner() {
        Activity home = AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        AppHost.settle();
        // A null result means no view in the content, headers included, carries a sponsorship URL
        // tag.
        assertNull(banner(content(home).getView()));
    }

    /** Checks the shown banner's impression was reported after the log's mark, then taps it. */
    private static void tapBanner(Activity home, int logStart) {
        // The banner heads the list, which is reachable once the list's first page is loaded
        AppHost.waitUntil(() -> banner(content(home).getView()) != null);
        // The banner holds its target URL and ad id as view tags, which build the expected gateway
        // paths below.
        View banner = banner(content(home).getView());
        String url = (String) banner.getTag(R.id.sponsorshipUrl);
        int adId = (Integer) banner.getTag(R.id.sponsorshipAdId);
        assertTrue(url, url.startsWith("https://sponsor.example.com/"));
        // The impression must be reported before the tap is tested.
        AppHost.waitUntil(() -> !Gateway.sent(logStart, "/Analytics/AdImpression?adId=" + adId).isEmpty());
        String click = "/Analytics/AdClickthrough?adId=" + adId;
        // Clicks already logged are counted first, so the final wait asks for one more than this
        // number rather than exactly one.
        int clicks = Gateway.sent(logStart, click).size();

        banner.performClick();
        Intent page = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(url, page.getDataString());
        // The click is reported in the background, so the test waits for the log to grow instead
        // of checking once.
        AppHost.waitUntil(() -> Gateway.sent(logStart, click).size() > clicks);
    }

    /**
     * Depth-first search for the first view tagged with a sponsorship URL. A ListView's header
     * positions are rendered through its adapter and searched, since headers may not be among its
     * children before layout. A null view or adapter yields null.
     */
    private static View banner(View view) {
        if (view == null) return null;
        if (view.getTag(R.id.sponsorshipUrl) != null) return view;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getHeaderViewsCount(); i++) {
                View found = banner(list.getAdapter() == null ? null : list.getAdapter().getView(i, null, list));
                if (found != null) return found;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = banner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Makes the package manager report the package as installed and resolve its MAIN/LAUNCHER
     * intent to an activity named after the package plus ".Start". That is what a launch-intent
     * lookup for the package needs.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(AppHost.context().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Start";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(AppHost.context().getPackageManager()).addResolveInfoForIntent(main, launcher);
    }

    /**
     * The id must be present in the drawer. The row's view is built fresh by the adapter rather
     * than taken from the list's children.
     */
    private static View row(Activity home, String id) {
        ListView drawer = OrgSteps.drawer(home);
        return drawer.getAdapter().getView(OrgSteps.ids(home).indexOf(id), null, drawer);
    }

    /**
     * Fails with the fragment's description if the content is not a web view fragment, then
     * returns the URL its WebView last loaded.
     */
    private static String loadedUrl(Activity home) {
        Fragment fragment = content(home);
        assertTrue(String.valueOf(fragment), fragment instanceof WebviewFragment);
        WebView web = fragment.getView().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * The fragment in the main content frame, or null if there is none.
     */
    private static Fragment content(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
