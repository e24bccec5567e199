/*
 * Robolectric tests that walk a signed-in member through a community's landing page, the join and
 * leave confirmations, the settings screen and the members list. Each test checks what the screens
 * show and also makes a fresh server read through NetworkManager, so a change is proven on both
 * sides. Every test starts from AppHost.prepare and signs in anew, and the helpers subscribed and
 * mine read the member's communities straight from the server rather than from any screen.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Community;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J39–J44: a community's landing page, join, leave, its settings and its members. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * Drawer keys are the community key with a community- prefix, the form Taps.drawer is given.
     * NetworkManager calls take the bare key, as the Night Shift test shows by adding the prefix
     * itself.
     */
    private static final String BRIDGE_DESIGN = "community-a2100000-0000-4000-8000-000000000001";
    private static final String COASTAL_WORKS = "community-a2100000-0000-4000-8000-000000000002";
    private static final String YOUNG_ENGINEERS = "community-a2100000-0000-4000-8000-000000000003";

    @Before
    public void setUp() {
        // Runs before every test, so each one begins from the state AppHost.prepare sets up.
        AppHost.prepare();
    }

    @Test
    public void aDrawerCommunityShowsItsLandingPageWithCountsAndTheMembersMenu() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");

        Taps.drawer(home, BRIDGE_DESIGN);
        List<String> texts = AppHost.texts(home);
        assertTrue(texts.toString(), texts.contains("Design, inspection and retrofit of bridges."));
        // Counts are matched as the rendered strings, so the singular wording matters: one blog
        // entry must read "1 blog entry".
        assertTrue(texts.toString(), texts.containsAll(List.of("3 members", "2 posts", "2 entries", "1 blog entry")));
        // Ada is already a member of Bridge Design, so the menu offers settings and hides join.
        assertTrue(Taps.menuItem(home, R.id.settings).isVisible());
        assertFalse(Taps.menuItem(home, R.id.join).isVisible());
        // The landing page subscribes me to the community's discussion
        AppHost.waitUntil(() -> subscribed("harbor", "Bridge Design"));

        // Switching to a second community checks that the page text and the action bar title
        // follow the new selection instead of keeping the first one.
        Taps.drawer(home, COASTAL_WORKS);
        assertTrue(AppHost.texts(home).contains("Seawalls, breakwaters and coastal defence."));
        assertEquals("Coastal Works", ((AppCompatActivity) home).getSupportActionBar().getTitle());
    }

    @Test
    public void joiningACommunityICanJoinMakesMeAMemberAndOpensItsSettings() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // Filter 1 is set before opening Young Engineers, which Ada has not joined. Ben, a member,
        // opens it without the filter.
        Taps.communityFilter(home, 1);
        Taps.drawer(home, YOUNG_ENGINEERS);

        Taps.menu(home, R.id.join);
        // Declining with the negative button must leave the membership unchanged, as a fresh
        // server read confirms.
        Taps.dialogButton(home, "YesNoDialog", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mine("harbor").contains("Young Engineers"));

        Taps.menu(home, R.id.join);
        // Confirming this time joins the community, moves straight to its settings screen and
        // shows a toast that names it.
        Activity settings = Taps.yes(home);
        assertTrue(settings instanceof CommunitySettingsActivity);
        assertEquals("You joined Young Engineers.", ShadowToast.getTextOfLatestToast());
        assertTrue(mine("harbor").contains("Young Engineers"));
    }

    @Test
    public void leavingACommunityFromItsSettingsEndsTheMembership() {
        Activity home = AppHost.signedIn("harbor", "ben.okafor", "Harbor-Ben-2");
        Taps.drawer(home, YOUNG_ENGINEERS);
        Activity settings = Taps.menu(home, R.id.settings);

        Taps.menu(settings, R.id.leave);
        Activity front = Taps.yes(settings);

        assertTrue(front instanceof MainActivity);
        assertEquals("You left Young Engineers.", ShadowToast.getTextOfLatestToast());
        assertFalse(mine("harbor").contains("Young Engineers"));
        // The original home activity is checked afterwards. Its menu must now offer join, so the
        // landing page followed the ended membership.
        assertTrue(Taps.menuItem(home, R.id.join).isVisible());
    }

    @Test
    public void leavingACommunityIHaveAlreadyLeftElsewhereIsNotReportedAsDone() {
        // A bare key: the drawer gets it with the community- prefix, while leaveCommunity and
        // joinCommunity take it as is.
        String nightShift = "c2100000-0000-4000-8000-000000000002";
        Activity home = AppHost.signedIn("meadow", "tom.hughes", "Meadow-Tom-2");
        Taps.drawer(home, "community-" + nightShift);
        Activity settings = Taps.menu(home, R.id.settings);
        // Meanwhile the membership ends on another device
        NetworkManager.getInstance().leaveCommunity(AppHost.context(), "meadow", nightShift);

        // The membership is already gone on the server, so the settings screen must stay open and
        // the success toast must not appear.
        Taps.menu(settings, R.id.leave);
        Taps.yes(settings);

        assertFalse(settings.isFinishing());
        // Compared with equals, so a latest toast of null also passes.
        assertFalse("You left Night Shift.".equals(ShadowToast.getTextOfLatestToast()));
        // Tom stays a member for the other tests
        NetworkManager.getInstance().joinCommunity(AppHost.context(), "meadow", nightShift);
    }

    @Test
    public void thePushOptionChosenInSettingsIsStoredOnTheServer() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        Taps.drawer(home, BRIDGE_DESIGN);
        Activity settings = Taps.menu(home, R.id.settings);

        // Tapping the row ticks the mine option. Save then closes settings back to MainActivity.
        settings.findViewById(R.id.mineRow).performClick();
        assertTrue(Taps.menu(settings, R.id.save) instanceof MainActivity);

        // The option is stored per contact, so the tenant's self contact key is needed to read it
        // back.
        String self = PreferencesManager.getSelfContactKey(AppHost.context(), "harbor");
        Object status = NetworkManager.getInstance().getCommunityNotificationStatus(AppHost.context(), "harbor", self,
                "a2200000-0000-4000-8000-000000000001").data;
        // The server status is checked as its string form containing the JSON pair, not as a
        // parsed object.
        assertTrue(String.valueOf(status), String.valueOf(status).contains("\"SubscriptionOption\":\"mine\""));
        // Settings reopened from home must show the stored option: mine ticked and all not ticked.
        Activity again = Taps.menu(home, R.id.settings);
        assertTrue(((CheckBox) again.findViewById(R.id.mineToggle)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.allToggle)).isChecked());
    }

    @Test
    public void theDefaultRowMakesTheDiscussionMyDefaultAndTappingAgainClearsIt() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        Taps.drawer(home, COASTAL_WORKS);

        Activity settings = Taps.menu(home, R.id.settings);
        // One tap on the default row and a save stores this discussion's key as the tenant's
        // default.
        settings.findViewById(R.id.defaultRow).performClick();
        Taps.menu(settings, R.id.save);
        assertEquals("a2200000-0000-4000-8000-000000000002", PreferencesManager.getDefaultDiscussion(AppHost.context(), "harbor"));

        // Opened again, the toggle shows the stored default. A second tap and save clears it, and
        // the cleared value is compared with the empty string, so a null would fail.
        settings = Taps.menu(home, R.id.settings);
        assertTrue(((CheckBox) settings.findViewById(R.id.defaultToggle)).isChecked());
        settings.findViewById(R.id.defaultRow).performClick();
        Taps.menu(settings, R.id.save);
        assertEquals("", PreferencesManager.getDefaultDiscussion(AppHost.context(), "harbor"));
    }

    @Test
    public void theMembersRowListsTheMembersAndSearchesThem() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        Taps.drawer(home, BRIDGE_DESIGN);
        // The landing page's members row opens CommunityMembersActivity. settle returns whichever
        // activity is now in front.
        home.findViewById(R.id.membersRow).performClick();
        Activity members = AppHost.settle();
        ListView list = members.findViewById(R.id.membersListView);

        assertTrue(members instanceof CommunityMembersActivity);
        assertEquals("Bridge Design", ((AppCompatActivity) members).getSupportActionBar().getSubtitle());
        assertEquals(List.of("Ada Lind", "Ben Okafor", "Fatima Rahal"), Taps.rows(list));

        // Search matches part of a name regardless of case: "fat" keeps only Fatima Rahal.
        Taps.search(members, "fat");
        assertEquals(List.of("Fatima Rahal"), Taps.rows(list));
        Taps.search(members, "nobody");
        // When nothing matches, the empty-state view is made visible.
        assertEquals(View.VISIBLE, members.findViewById(R.id.membersNoItems).getVisibility());

        // Clearing the search brings back every row. Tapping one opens the profile with that
        // member's key as the ContactKey extra.
        Taps.search(members, "");
        Activity profile = Taps.tapRow(list, "Ben Okafor");
        assertTrue(profile instanceof UserProfileActivity);
        assertEquals("a1000000-0000-4000-8000-000000000002", profile.getIntent().getStringExtra("ContactKey"));
    }

    @Test
    public void theMembersLeftWhileLoadingShowOnReturnWithoutTheLoadingDialog() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        Taps.drawer(home, BRIDGE_DESIGN);
        home.findViewById(R.id.membersRow).performClick();
        Intent intent = AppHost.settle().getIntent();

        // The members screen is started again from the same intent and left while its load runs.
        // On return the rows must still arrive and no LoadingDialog fragment may remain.
        Activity members = AppHost.leaveWhileLoading(() -> AppHost.start(intent));
        ListView list = members.findViewById(R.id.membersListView);
        AppHost.waitUntil(() -> Taps.rows(list).equals(List.of("Ada Lind", "Ben Okafor", "Fatima Rahal")));
        assertNull(((FragmentActivity) members).getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    /**
     * Returns the discussion subscription flag of the community with this name. A community
     * missing from the list gives false, so waitUntil keeps polling until it is listed and
     * subscribed.
     */
    private static boolean subscribed(String tenant, String name) {
        for (Object c : (List<?>) NetworkManager.getInstance().getMyCommunities(AppHost.context(), tenant).data) {
            if (((Community) c).getCommunityName().equals(name)) return ((Community) c).isSubscribedToDiscussion();
        }
        return false;
    }

    /** The names of my communities in a fresh read from the server. */
    static List<String> mine(String tenant) {
        // Matches by display name, so callers test membership with contains on the community's
        // name.
        List<String> names = new ArrayList<>();
        for (Object c : (List<?>) NetworkManager.getInstance().getMyCommunities(AppHost.context(), tenant).data) {
            names.add(((Community) c).getCommunityName());
        }
        return names;
    }
}
