package net.rd.android.membercentric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.fragment.EventsFragment;
import net.rd.android.membercentric.model.AuthToken;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * J97 catalog and org settings kept fresh, J98 profile and unread count, J99 the sign-in token,
 * J101 usage reporting (the session and crash key of an org switch are OrganizationsTest's). (J100,
 * the start-up restore, is ApplicationManagerTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    private static final String EVENTS = "torino://current-tenant/events";

    private Context context;
    private int logStart;

    @Before
    public void setUp() {
        AppHost.prepare();
        context = AppHost.context();
        logStart = Gateway.mark();
    }

    @Test
    public void theCatalogTimerReplacesAStaleCatalogAndItsOrganizationsSettings() throws Exception {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // The catalog the app's start-up fetch cached (the server's)
        AppHost.waitUntil(() -> !PreferencesManager.getTenantCatalog(context).isEmpty());
        AppHost.settle();
        String served = PreferencesManager.getTenantCatalog(context);
        String stale = cacheStaleCatalog(served);
        assertTrue(Drawer.indexOf(home, EVENTS) < 0);
        assertEquals(stale, PreferencesManager.getTenantCatalog(context));

        timerTask("updateTenantCatalogTask").run();
        AppHost.waitUntil(() -> Drawer.indexOf(home, EVENTS) >= 0);
        assertEquals(served, PreferencesManager.getTenantCatalog(context));
    }

    @Test
    public void theProfileTimerAndTheDrawerBringANewUnreadCount() throws Exception {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        int unread = PreferencesManager.getUnreadMessageCount(context, "harbor");
        String me = selfKey();
        // A message arrives (sent here to herself, with the order the compose screen uses)
        assertTrue(NetworkManager.getInstance().sendInboxMessage(context, "harbor", "Note", "To myself", me, "").success);

        // Opening the drawer uses the cached profile; the timer's refresh brings the new count
        Drawer.open(home);
        assertEquals(unread, PreferencesManager.getUnreadMessageCount(context, "harbor"));
        timerTask("updateProfileTask").run();
        Drawer.open(home);

        AppHost.waitUntil(() -> PreferencesManager.getUnreadMessageCount(context, "harbor") == unread + 1);
        assertEquals(unread + 1, ApplicationManager.getInstance().getUserDataDb().dashboardWidgetItemDao().getItem("harbor", 1).badgeCount);
    }

    @Test
    public void aTokenOlderThan22HoursIsRenewedByTheNextRequest() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        AuthToken token = PreferencesManager.getAuthToken(context, "harbor");

        // 21 hours: still used
        age(token, 21);
        openEvents(home);
        assertEquals(token.getToken(), PreferencesManager.getAuthToken(context, "harbor").getToken());

        // 23 hours: the request first signs in again with the stored credentials
        age(token, 23);
        Drawer.tap(home, "torino://current-tenant/all-discussions");
        openEvents(home);
        AuthToken renewed = PreferencesManager.getAuthToken(context, "harbor");
        assertNotEquals(token.getToken(), renewed.getToken());
        assertTrue(renewed.getCreatedOn().isAfter(DateTime.now().minusMinutes(1)));
    }

    @Test
    public void theHourlyTokenCheckRenewsTheSelectedOrganizationsToken() throws Exception {
        AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        AuthToken token = PreferencesManager.getAuthToken(context, "harbor");
        age(token, 23);

        timerTask("updateSelectedOrgAuthTokenTask").run();
        assertNotEquals(token.getToken(), PreferencesManager.getAuthToken(context, "harbor").getToken());
    }

    @Test
    public void aSessionIsReportedWhileTheAppIsInFront() {
        // The system starts the lifecycle library's provider at process start (the manifest
        // declares it; Robolectric starts no provider by itself)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");

        // The user backs out of the app and opens it again from the launcher; then backs out
        leave();
        AppHost.launch();
        AppHost.settle();
        AppHost.waitUntil(() -> started("harbor"));
        leave();
        AppHost.waitUntil(() -> !started("harbor"));
    }

    /**
     * The app caches a catalog in which harbor's menu lacks Events (as an older catalog would
     * have it), takes its organizations from that cache and announces the update as after a fetch.
     */
    private String cacheStaleCatalog(String served) throws Exception {
        JSONArray catalog = new JSONArray(served);
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject org = catalog.getJSONObject(i);
            if (org.getString("TenantCode").equals("harbor")) org.put("DisabledMenuItems", new JSONArray().put(EVENTS));
        }
        PreferencesManager.setTenantCatalog(context, catalog.toString());
        NetworkManager.getInstance().clearCachedTenantCatalog();
        assertTrue(NetworkManager.getInstance().getTenantCatalog(context, true, "").success);
        context.sendBroadcast(new Intent("RD_MemberCentric_TenantsUpdated"));
        AppHost.settle();
        return catalog.toString();
    }

    /** Back until no screen of the app is left, and until the app counts as in the background. */
    private static void leave() {
        while (AppHost.front() != null) {
            AppHost.front().onBackPressed();
            AppHost.settle();
        }
        AppHost.waitUntil(() -> ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED);
    }

    /** Opens the events from the drawer and waits until they are shown (an authenticated request). */
    private static void openEvents(Activity home) {
        Drawer.tap(home, EVENTS);
        assertTrue(Drawer.content(home) instanceof EventsFragment);
        ListView events = home.findViewById(R.id.eventsListView);
        AppHost.waitUntil(() -> events.getAdapter() != null && events.getAdapter().getCount() > 0);
    }

    /** Stores the token as if it had been received that many hours ago. */
    private void age(AuthToken token, int hours) {
        PreferencesManager.setAuthToken(context, "harbor", new AuthToken(token.getToken(), token.getIamKey(),
                token.getTenantCode(), DateTime.now().minusHours(hours)));
    }

    private String selfKey() throws Exception {
        String profile = (String) NetworkManager.getInstance().getUserProfileJson(context, "harbor", null, false, false).data;
        return new JSONObject(profile).getString("ContactKey");
    }

    /** One of the Application's timer tasks, run as its timer would. */
    private static TimerTask timerTask(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = ApplicationManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (TimerTask) field.get(ApplicationManager.getInstance());
    }

    /** Whether this installation started a session for the tenant since the test began and has not ended it. */
    private boolean started(String tenant) {
        Set<String> open = new HashSet<>();
        String installation = PreferencesManager.getInstallationId(context);
        for (JSONObject session : Gateway.sent(logStart, "/Analytics/StartSession")) {
            if (session.optString("InstallationId").equals(installation) && session.optString("TenantCode").equals(tenant)) {
                open.add(session.optString("SessionId"));
            }
        }
        for (JSONObject session : Gateway.sent(logStart, "/Analytics/EndSession")) open.remove(session.optString("SessionId"));
        return !open.isEmpty();
    }
}
