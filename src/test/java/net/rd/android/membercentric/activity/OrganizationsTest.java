/*
 * Robolectric tests cover managing a user's organizations from the drawer. They switch between
 * signed-in orgs, add one through the search, log out with none or another org left, and answer
 * the re-sync prompt. Tests sign in with AppHost or OrgSteps.home and tap drawer rows by label or
 * id. They then check the selected org, the stored org list, and the screen OrgSteps.settleOn
 * brings to the front. Gateway.mark() bounds the log searched for analytics sessions, and the
 * latest crash-reporter log line shows the tenant key set after a switch.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.Gateway;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J10 switch org (with J101's session and crash key), J11 add an org, J12 log out, J13 choose a
 * remaining org, J14 re-sync.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationsTest {
    /**
     * Display names of the two seeded orgs as they appear as drawer labels.
     */
    private static final String HARBOR = "Harbor Engineers Society";
    private static final String MEADOW = "Meadow Valley Nurses Guild";

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void anotherOfMyOrgsInTheDrawerReopensTheAppOnIt() {
        AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        Activity harbor = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // Marking after both sign-ins means a meadow session found later must come from the
        // switch, not from meadow's own sign-in.
        int logStart = Gateway.mark();

        OrgSteps.tap(harbor, MEADOW);
        Activity meadow = OrgSteps.settleOn(MainActivity.class);

        // Switching must end the old home screen and open a new one on the other org.
        assertTrue(harbor.isFinishing() || harbor.isDestroyed());
        assertEquals("meadow", ApplicationManager.getInstance().getSelectedOrg().getTenantCode());
        assertTrue(OrgSteps.labels(meadow).contains("Directory"));
        // The current org's drawer row carries the fixed id my-org-selected.
        assertEquals("my-org-selected", OrgSteps.rows(meadow).get(OrgSteps.labels(meadow).indexOf(MEADOW)).getId());
        // Usage reporting: a session for the other org and its crash key
        AppHost.waitUntil(() -> Gateway.sent(logStart, "/Analytics/StartSession").stream()
                .anyMatch(session -> session.optString("TenantCode").equals("meadow")));
        List<ShadowLog.LogItem> crashKeys = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        // Only the latest entry under this tag is checked, since each sign-in logged its own key
        // earlier.
        assertEquals("custom key TenantCode = meadow", crashKeys.get(crashKeys.size() - 1).msg);
    }

    @Test
    public void addingAnOrgSearchesTheOthersAndSignsInToIt() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        OrgSteps.tap(home, "my-org-add");
        Activity add = OrgSteps.settleOn(OrgAddActivity.class);
        // With harbor already joined, the add screen lists only meadow.
        assertEquals(List.of("meadow"), tenants(add));

        ((EditText) add.findViewById(R.id.orgSearchField)).setText("no such guild");
        // A query matching nothing shows the empty view. The "valley" query then narrows the list,
        // so meadow is at position 0.
        assertEquals(View.VISIBLE, add.findViewById(R.id.orgListEmpty).getVisibility());
        ((EditText) add.findViewById(R.id.orgSearchField)).setText("valley");
        ListView orgs = add.findViewById(R.id.orgList);
        orgs.performItemClick(null, 0, 0);
        Activity login = OrgSteps.settleOn(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText("maria.santos");
        ((EditText) login.findViewById(R.id.password)).setText("Meadow-Maria-1");
        login.findViewById(R.id.login).performClick();
        // After signing in to the added org the widget onboarding screen appears, and backing out
        // of it leads home.
        OrgSteps.settleOn(WidgetOnboardingActivity.class).onBackPressed();

        Activity meadow = OrgSteps.settleOn(MainActivity.class);
        // The stored org list must now hold both orgs.
        assertEquals(2, ApplicationManager.getInstance().getUserDataDb().myOrgDao().getAll().size());
        assertTrue(OrgSteps.labels(meadow).containsAll(List.of(HARBOR, MEADOW)));
    }

    @Test
    public void loggingOutOfTheOnlyOrgClearsItAndOpensTheSearch() {
        Activity home = OrgSteps.home("harbor", "ada.lind", "Harbor-Ada-1");
        OrgSteps.tap(home, "torino://current-tenant/logout");
        Activity search = OrgSteps.settleOn(OrgSearchActivity.class);

        // The search is opened with NoAutoLogin set, and the stored orgs, the selection and
        // harbor's credentials are all cleared.
        assertTrue(search.getIntent().getBooleanExtra("NoAutoLogin", false));
        assertTrue(ApplicationManager.getInstance().getUserDataDb().myOrgDao().getAll().isEmpty());
        assertNull(ApplicationManager.getInstance().getSelectedOrg());
        assertFalse(PreferencesManager.getCredentials(search, "harbor").isValid());

        AppHost.launch();
        // A fresh launch afterwards must end on a login screen.
        assertTrue(OrgSteps.settleOn(LoginActivity.class) instanceof LoginActivity);
    }

    @Test
    public void loggingOutWithAnotherOrgLeftOffersItAndOpensIt() {
        AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        Activity home = OrgSteps.home("harbor", "ada.lind", "Harbor-Ada-1");
        OrgSteps.tap(home, "torino://current-tenant/logout");
        Activity choose = OrgSteps.settleOn(OrgForceSelectionActivity.class);
        assertTrue(AppHost.texts(choose).contains(MEADOW));
        // Only the orgs still signed in are offered, so harbor is gone from the choice.
        assertFalse(AppHost.texts(choose).contains(HARBOR));

        ListView orgs = choose.findViewById(R.id.orgList);
        // Meadow is the only remaining org, so it sits at position 0.
        orgs.performItemClick(null, 0, 0);
        assertTrue(OrgSteps.settleOn(MainActivity.class) instanceof MainActivity);
        assertEquals("meadow", ApplicationManager.getInstance().getSelectedOrg().getTenantCode());
    }

    @Test
    public void reSyncReplacesStaleDataWithTheServersAndNoKeepsIt() throws Exception {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // An unread count of 99 marks local data as stale. Declining the prompt must leave it
        // untouched.
        PreferencesManager.setUnreadMessageCount(home, "harbor", 99);
        OrgSteps.tap(home, "torino://current-tenant/refresh");
        OrgSteps.answer(home, "YesNoDialog", OrgSteps.NO);
        AppHost.settle();
        assertEquals(99, PreferencesManager.getUnreadMessageCount(home, "harbor"));

        OrgSteps.tap(home, "torino://current-tenant/refresh");
        OrgSteps.answer(home, "YesNoDialog", OrgSteps.YES);
        // Accepting re-syncs from the server: the wait ends when 99 is replaced, and the new value
        // must equal the server's profile count.
        AppHost.waitUntil(() -> PreferencesManager.getUnreadMessageCount(home, "harbor") != 99);
        String profile = (String) NetworkManager.getInstance().getUserProfileJson(home, "harbor", null, false, true).data;
        assertEquals(new JSONObject(profile).getInt("UnreadMessageCount"), PreferencesManager.getUnreadMessageCount(home, "harbor"));
    }

    /**
     * Tenant codes of the org list's rows, in adapter order.
     */
    private static List<String> tenants(Activity search) {
        ListView orgs = search.findViewById(R.id.orgList);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < orgs.getAdapter().getCount(); i++) codes.add(((Organization) orgs.getAdapter().getItem(i)).getTenantCode());
        return codes;
    }
}
