/*
 * Robolectric tests of the sign-in side: the forgot-password link, the first-login code of
 * conduct, the widget onboarding with its offer to pin an organization shortcut, and recovery when
 * the server rejects a stored token or password. Most tests pick an organization and sign in
 * through OrgSteps, then wait with settleOn for the screen they expect. Others start signed in
 * through AppHost.signedIn and alter the token or credentials stored in PreferencesManager before
 * triggering network work. revokeToken keeps the stored token's IAM key but swaps in the token
 * string "revoked" with the current time.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.UserCredentials;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J07 forgotten password, J08 code of conduct, J09 widget onboarding and org shortcut, J15 sign in again. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * JUnit runs this before every test method, so AppHost.prepare is called once per test.
     */
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void forgotPasswordOpensTheOrgsRecoveryPage() {
        Activity login = OrgSteps.pick("harbor");
        login.findViewById(R.id.forgotPassword).performClick();

        // nextStarted returns the intent the tap started, so the test checks where the link leads
        // without a browser opening.
        Intent page = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://harbor.example.org/account/forgot-password", page.getDataString());
    }

    @Test
    public void aFirstLoginShowsTheCodeOfConductDeclineUndoesItAndAcceptEntersTheOrg() {
        // The only test that accepts cara's code of conduct: she declines first, then accepts.
        Activity login = OrgSteps.pick("harbor");
        OrgSteps.signIn(login, "cara.mendes", "Harbor-Cara-3");
        // This member's first sign-in goes to the conduct screen rather than home.
        Activity conduct = OrgSteps.settleOn(ConductActivity.class);
        assertTrue(String.valueOf(conduct), conduct instanceof ConductActivity);
        // The conduct text arrives after the screen appears, so the test waits for it before
        // acting.
        AppHost.waitUntil(() -> ((TextView) conduct.findViewById(R.id.conductText)).getText().length() > 0);

        conduct.findViewById(R.id.conductDecline).performClick();
        login = OrgSteps.settleOn(LoginActivity.class);
        assertTrue(login instanceof LoginActivity);
        // Declining undoes the sign-in: the stored credentials are no longer valid and no
        // organization row is kept in the database.
        assertFalse(PreferencesManager.getCredentials(login, "harbor").isValid());
        assertNull(ApplicationManager.getInstance().getUserDataDb().myOrgDao().get("harbor"));

        OrgSteps.signIn(login, "cara.mendes", "Harbor-Cara-3");
        Activity accept = OrgSteps.settleOn(ConductActivity.class);
        // The accept button turns enabled only later, so clicking it at once could do nothing.
        AppHost.waitUntil(() -> accept.findViewById(R.id.conductAccept).isEnabled());
        accept.findViewById(R.id.conductAccept).performClick();
        Activity onboarding = OrgSteps.settleOn(WidgetOnboardingActivity.class);
        assertTrue(String.valueOf(onboarding), onboarding instanceof WidgetOnboardingActivity);
        onboarding.findViewById(R.id.next).performClick();
        assertTrue(OrgSteps.settleOn(MainActivity.class) instanceof MainActivity);
        // Accepting and passing onboarding selects harbor as the current organization.
        assertEquals("harbor", ApplicationManager.getInstance().getSelectedOrg().getTenantCode());
    }

    @Test
    public void onboardingOffersToPinTheOrgShortcutForAPurchaseLevel4000Org() {
        Activity login = OrgSteps.pick("meadow");
        OrgSteps.signIn(login, "maria.santos", "Meadow-Maria-1");
        Activity onboarding = OrgSteps.settleOn(WidgetOnboardingActivity.class);
        assertTrue(onboarding instanceof WidgetOnboardingActivity);
        TextView next = onboarding.findViewById(R.id.next);
        // For a purchase level 4000 organization the button reads OrgOnboardingNext, and the shown
        // flag is already saved when onboarding appears.
        assertEquals(onboarding.getString(R.string.OrgOnboardingNext), next.getText().toString());
        assertTrue(ApplicationManager.getInstance().getUserDataDb().myOrgDao().get("meadow").isHasShownWidgetOnboarding());

        next.performClick();
        ShortcutManager shortcuts = onboarding.getSystemService(ShortcutManager.class);
        // Pinning happens after the click returns, so the test waits for the pinned list to fill.
        AppHost.waitUntil(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("ds-meadow", pinned.getId());
        assertEquals("meadow", pinned.getIntent().getStringExtra("TenantCode"));
        // After pinning, the same button reads OrgOnboardingDone, and a second tap goes home.
        assertEquals(onboarding.getString(R.string.OrgOnboardingDone), next.getText().toString());

        next.performClick();
        assertTrue(OrgSteps.settleOn(MainActivity.class) instanceof MainActivity);
    }

    @Test
    public void backOnTheOnboardingSkipsTheShortcutOffer() {
        Activity login = OrgSteps.pick("meadow");
        OrgSteps.signIn(login, "tom.hughes", "Meadow-Tom-2");
        Activity onboarding = OrgSteps.settleOn(WidgetOnboardingActivity.class);
        // Back leaves onboarding for home without pinning any shortcut.
        onboarding.onBackPressed();

        assertTrue(OrgSteps.settleOn(MainActivity.class) instanceof MainActivity);
        assertTrue(onboarding.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
    }

    @Test
    public void aRejectedTokenSendsTheUserBackThroughTheLoginToAFreshOne() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        revokeToken("harbor");

        // Any drawer tap that loads data hits the rejected token and sends the member through the
        // login.
        OrgSteps.tap(home, "torino://current-tenant/events");
        Activity screen = OrgSteps.settleOn(WidgetOnboardingActivity.class);

        assertTrue(String.valueOf(screen), screen instanceof WidgetOnboardingActivity);
        // Reaching onboarding again with a token other than "revoked" proves a fresh one was
        // stored.
        assertNotEquals("revoked", PreferencesManager.getAuthToken(screen, "harbor").getToken());
    }

    @Test
    public void aBackgroundTaskRejectedByTheServerPromptsOnTheNextScreenShown() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        revokeToken("harbor");
        OrgSteps.tap(home, "torino://current-tenant/refresh");
        // The refresh is confirmed with Yes; its background task is the one the server rejects.
        OrgSteps.answer(home, "YesNoDialog", OrgSteps.YES);
        AppHost.waitUntil(() -> ApplicationManager.getInstance().isPromptForLogin());
        // The rejection only sets the prompt flag; the home screen stays in front.
        assertTrue(AppHost.front() instanceof MainActivity);

        OrgSteps.tap(home, "my-org-add");
        // The next screen shown acts on the flag and goes through the login, then clears it.
        Activity screen = OrgSteps.settleOn(WidgetOnboardingActivity.class);
        assertTrue(String.valueOf(screen), screen instanceof WidgetOnboardingActivity);
        assertFalse(ApplicationManager.getInstance().isPromptForLogin());
    }

    @Test
    public void storedCredentialsTheServerRejectsAreClearedWhenTheTokenIsRenewed() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // The password was changed elsewhere, and the token is a day old
        PreferencesManager.setCredentials(home, "harbor", new UserCredentials("ada.lind", "Harbor-Ada-0"));
        AuthToken token = PreferencesManager.getAuthToken(home, "harbor");
        PreferencesManager.setAuthToken(home, "harbor", new AuthToken(token.getToken(), token.getIamKey(), "harbor", DateTime.now().minusDays(1)));

        // The call runs on the test thread, so the credentials can be checked right after it
        // returns.
        NetworkManager.getInstance().getMyCommunities(home, "harbor");

        // The renewal's rejection must clear the stored credentials.
        assertFalse(PreferencesManager.getCredentials(home, "harbor").isValid());
    }

    private static void revokeToken(String tenant) {
        AuthToken token = PreferencesManager.getAuthToken(AppHost.context(), tenant);
        // Keeps the IAM key and a current timestamp, so only the token string is what the server
        // rejects.
        PreferencesManager.setAuthToken(AppHost.context(), tenant, new AuthToken("revoked", token.getIamKey(), tenant, DateTime.now()));
    }
}
