/*
 * Tests how the app starts under Robolectric: from a join link, from a stored install referrer,
 * and on later launches with a stored sign-in. Each test starts an activity through AppHost, then
 * waits with OrgSteps.settleOn until the expected screen is in front. It then checks either that
 * screen's TenantCode extra or the org selected in the ApplicationManager singleton. openLink
 * resolves its link through the package manager, so the manifest's intent filter is tested along
 * with the loader's handling.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.UserCredentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J03 open an org from a link, J04 arrive from a campaign link, J06 stay signed in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Runs before every test, so each test starts from what AppHost.prepare sets up and not from
     * state left by an earlier test.
     */
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void aJoinLinkAsksToSwitchThenOpensThatOrgOrStaysOnTheLastOne() {
        // A stored harbor sign-in gives a last org, so a link to a different org has to ask before
        // switching.
        AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");

        openLink("meadow");
        // Answering yes leads to the meadow login, because the member has no sign-in stored for
        // meadow.
        OrgSteps.answer(AppHost.front(), "YesNoDialog", OrgSteps.YES);
        Activity login = OrgSteps.settleOn(LoginActivity.class);
        assertTrue(login instanceof LoginActivity);
        assertEquals("meadow", login.getIntent().getStringExtra("TenantCode"));

        // The same link again; answering no keeps harbor as the selected org and lands on the main
        // screen.
        openLink("meadow");
        OrgSteps.answer(AppHost.front(), "YesNoDialog", OrgSteps.NO);
        assertTrue(OrgSteps.settleOn(MainActivity.class) instanceof MainActivity);
        assertEquals("harbor", ApplicationManager.getInstance().getSelectedOrg().getTenantCode());
    }

    @Test
    public void aLinkToAnUnknownOrgFallsBackToTheSearch() {
        // No sign-in is stored and the tenant code is not known, so the only place left is the org
        // search.
        openLink("nosuch");
        assertTrue(OrgSteps.settleOn(OrgSearchActivity.class) instanceof OrgSearchActivity);
    }

    @Test
    public void aLinkWhosePathIsOnlyASlashOpensTheLastOrg() {
        AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // The path carries no tenant code, so the loader opens the last org; the class is set
        // directly instead of being resolved.
        AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.membercentric.example/"))
                .setClass(AppHost.context(), LoaderActivity.class));
        assertTrue(OrgSteps.settleOn(MainActivity.class) instanceof MainActivity);
        assertEquals("harbor", ApplicationManager.getInstance().getSelectedOrg().getTenantCode());
    }

    @Test
    public void anEncodedReferrerIsDecodedAndOneWithoutATenantIsKept() {
        // %26 and %3D are the percent-encoded & and =, so the decoded referrer holds a utm_content
        // value; the test expects harbor to be taken from it.
        PreferencesManager.setInstallReferrer(AppHost.context(), "utm_source=mail%26utm_content%3Dtc_harbor");
        AppHost.launch();
        assertEquals("harbor", OrgSteps.settleOn(LoginActivity.class).getIntent().getStringExtra("TenantCode"));
        // Once the referrer has led to an org, it is cleared from the preferences.
        assertNull(PreferencesManager.getInstallReferrer(AppHost.context()));

        // Neither parameter names a tenant, so the app falls back to the search and leaves the
        // stored referrer as it was.
        PreferencesManager.setInstallReferrer(AppHost.context(), "utm_source=mail&utm_medium=banner");
        AppHost.launch();
        assertTrue(OrgSteps.settleOn(OrgSearchActivity.class) instanceof OrgSearchActivity);
        assertEquals("utm_source=mail&utm_medium=banner", PreferencesManager.getInstallReferrer(AppHost.context()));
    }

    @Test
    public void aSecondLaunchOpensTheOrgWithoutTheLoginForm() {
        // Signs in through the real form, so the second launch relies on what that sign-in stored
        // and not on AppHost.signedIn.
        Activity login = OrgSteps.pick("harbor");
        ((EditText) login.findViewById(R.id.username)).setText("ada.lind");
        ((EditText) login.findViewById(R.id.password)).setText("Harbor-Ada-1");
        login.findViewById(R.id.login).performClick();
        // The widget onboarding follows the first sign-in; next dismisses it.
        OrgSteps.settleOn(WidgetOnboardingActivity.class).findViewById(R.id.next).performClick();
        assertTrue(OrgSteps.settleOn(MainActivity.class) instanceof MainActivity);

        AppHost.launch();
        Activity screen = OrgSteps.settleOn(MainActivity.class);
        // The message shows the screen actually reached if the check fails.
        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
        assertEquals("harbor", ApplicationManager.getInstance().getSelectedOrg().getTenantCode());
    }

    @Test
    public void theLoginScreenSignsInByItselfWithStoredCredentialsAndStaysWhenTheyFail() {
        AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // With credentials stored for harbor, the login screen signs in without input and moves on
        // to the onboarding.
        AppHost.start(new Intent(AppHost.context(), LoginActivity.class).putExtra("TenantCode", "harbor"));
        assertTrue(OrgSteps.settleOn(WidgetOnboardingActivity.class) instanceof WidgetOnboardingActivity);

        // Replaces the stored password with a wrong one, so the automatic sign-in fails.
        PreferencesManager.setCredentials(AppHost.context(), "harbor",
                new UserCredentials("ada.lind", "changed"));
        AppHost.start(new Intent(AppHost.context(), LoginActivity.class).putExtra("TenantCode", "harbor"));
        String invalid = AppHost.context().getString(R.string.LoginMessageInvalidCredentials);
        // The failure arrives later as a toast, so the test polls for it instead of asserting at
        // once.
        AppHost.waitUntil(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        Activity login = AppHost.settle();
        assertTrue(login instanceof LoginActivity);
        // After the failure the screen stays open and fills the password field from the stored
        // credentials.
        assertEquals("changed", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }

    private static void openLink(String tenant) {
        // Browsable category plus a view action mimic a link tapped in a browser.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.membercentric.example/join/" + tenant));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = AppHost.context().getPackageManager().resolveActivity(link, 0);
        // Fails unless the manifest routes join links to LoaderActivity.
        assertEquals(LoaderActivity.class.getName(), target.activityInfo.name);
        // Makes the intent explicit with the resolved class before starting it.
        link.setClassName(AppHost.context(), target.activityInfo.name);
        AppHost.start(link);
        // Lets the loader handle the link, so the caller can answer the dialog it shows.
        AppHost.settle();
    }
}
