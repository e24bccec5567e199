/*
 * Walks the app from launch through choosing an organization and signing in, calling
 * AppHost.prepare before each test. A launch with no organization chosen must land on
 * OrgSearchActivity, with a seeded organization listed. Good credentials must pass through
 * WidgetOnboardingActivity to MainActivity. A wrong password must keep LoginActivity in front and
 * toast the invalid-credentials string.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J01 launch, J02 pick an organization, J05 log in. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void launchWithNoOrganizationLandsOnTheOrgSearch() {
        AppHost.launch();
        Activity screen = AppHost.settle();

        assertTrue(screen instanceof OrgSearchActivity);
        assertTrue(AppHost.texts(screen).contains("Harbor Engineers"));
    }

    @Test
    public void signingInLandsOnTheHomeScreen() {
        Activity login = OrgSteps.pick("harbor");
        assertTrue(login instanceof LoginActivity);
        // OrgSteps.pick hands the chosen tenant code to the login screen in its TenantCode extra.
        assertEquals("harbor", login.getIntent().getStringExtra("TenantCode"));
        OrgSteps.signIn(login, "ada.lind", "Harbor-Ada-1");

        Activity screen = AppHost.settle();
        assertTrue(screen instanceof WidgetOnboardingActivity);
        // Onboarding comes right after sign-in, and its next button leads on to the main screen.
        screen.findViewById(R.id.next).performClick();
        assertTrue(AppHost.settle() instanceof MainActivity);
    }

    @Test
    public void aWrongPasswordShowsTheInvalidCredentialsMessageAndStays() {
        Activity login = OrgSteps.pick("harbor");
        OrgSteps.signIn(login, "ada.lind", "wrong");

        assertTrue(AppHost.settle() instanceof LoginActivity);
        assertEquals(login.getString(R.string.LoginMessageInvalidCredentials), ShadowToast.getTextOfLatestToast());
    }
}
