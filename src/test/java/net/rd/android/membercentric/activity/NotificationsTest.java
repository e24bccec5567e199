/*
 * Robolectric tests cover push notifications: the settings switches, the device registration sent
 * to the gateway with its badge count, and launching the app from a tapped notification. setUp
 * marks the gateway log, and registered() reads only /Device/Register bodies sent since then for
 * this installation, so earlier tests' registrations never count. Gateway.holdDeviceToken sets the
 * token the device reports; with a null token nothing is registered. A notification tap is
 * reproduced by starting LoaderActivity with the tenant and item extras and letting the app route
 * to the home screen or a login.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.Drawer;
import net.rd.android.membercentric.Gateway;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.StubServer;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.fragment.InboxFragment;
import net.rd.android.membercentric.fragment.SettingsFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J89 notification settings, J90 push registration with the badge count, J91 opening a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Drawer id of the inbox row, also passed as the SelectedItem of notification taps.
     */
    private static final String INBOX = "torino://current-tenant/inbox";

    private Context context;
    /**
     * Gateway log position taken before each test; registered() and badge() ignore everything
     * logged earlier.
     */
    private int logStart;

    @Before
    public void setUp() {
        AppHost.prepare();
        context = AppHost.context();
        logStart = Gateway.mark();
    }

    @Test
    public void settingsSwitchesSendTheOptOutsToTheGateway() {
        Gateway.holdDeviceToken("token-settings");
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        AppHost.waitUntil(() -> registered() != null);
        // Both opt-outs start false, matching both switches starting checked.
        assertFalse(registered().optBoolean("inboxOptOut"));

        Drawer.tap(home, "torino://current-tenant/settings");
        assertTrue(Drawer.content(home) instanceof SettingsFragment);
        SwitchCompat inbox = home.findViewById(R.id.settingsNotifyInbox);
        SwitchCompat announcements = home.findViewById(R.id.settingsNotifyAnnouncements);
        assertTrue(inbox.isChecked() && announcements.isChecked());

        // Unchecking the inbox switch must send a new registration with inboxOptOut true, keep
        // announcements opted in, and store preference 1 as off.
        inbox.performClick();
        AppHost.waitUntil(() -> registered().optBoolean("inboxOptOut"));
        assertFalse(registered().optBoolean("announcementsOptOut"));
        assertFalse(PreferencesManager.getNotificationPreference(context, 1));
    }

    @Test
    public void aSwitchChangedOfflineIsKeptAndSentWithTheNextRegistration() {
        Gateway.holdDeviceToken("token-offline");
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        AppHost.waitUntil(() -> registered() != null);
        Drawer.tap(home, "torino://current-tenant/settings");

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app sees itself offline while the switch is flipped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((SwitchCompat) home.findViewById(R.id.settingsNotifyAnnouncements)).performClick();
        AppHost.settle();
        // The choice is kept locally as preference 2 off, but the last registration still carries
        // announcementsOptOut false.
        assertFalse(PreferencesManager.getNotificationPreference(context, 2));
        assertFalse(registered().optBoolean("announcementsOptOut"));

        // Back online, opening the drawer fetches the profile, whose unread count registers again
        shadowOf(connectivity).setActiveNetworkInfo(online);
        Drawer.open(home);
        // This succeeds only once a registration sent after reconnecting carries the opt-out kept
        // offline.
        AppHost.waitUntil(() -> registered().optBoolean("announcementsOptOut"));
    }

    @Test
    public void theDeviceIsRegisteredWithTheUnreadCountAndAgainWhenMessagesAreRead() throws Exception {
        StubServer.restart(); // needs the seeded unread messages
        Gateway.holdDeviceToken("token-badge");
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        int unread = PreferencesManager.getUnreadMessageCount(context, "harbor");
        // The stored unread count must be positive, or the later "one fewer" check would prove
        // nothing.
        assertTrue(unread > 0);
        // badge() is -1 until any registration exists, so this wait also covers the registration
        // not yet being sent.
        AppHost.waitUntil(() -> badge() == unread);
        JSONObject device = registered();
        assertEquals("token-badge", device.optString("deviceToken"));
        assertEquals("harbor", device.optString("tenantCode"));
        assertEquals("android-gcm", device.optString("platform"));

        // Bulk "mark as read" of one unread message in the inbox
        Drawer.tap(home, INBOX);
        ListView list = home.findViewById(R.id.inboxMessagesListView);
        // Inbox rows appear asynchronously; firstUnread gives -1 until an unread row is shown.
        AppHost.waitUntil(() -> firstUnread(list) >= 0);
        int row = firstUnread(list);
        // getChildAt takes an index among visible children, so the list position is offset. For
        // example, position 5 with first visible 3 is child 2.
        View item = list.getChildAt(row - list.getFirstVisiblePosition());
        // The long press starts the multi-select action mode with this row selected. The position
        // also serves as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, item, row, row);
        AppHost.settle();
        Taps.actionModeItem(home, "Mark as read").performClick();
        // Marking one message read must send a new registration whose badge is one lower.
        AppHost.waitUntil(() -> badge() == unread - 1);
    }

    @Test
    public void withoutATokenOnTheDeviceNothingIsRegistered() {
        Gateway.holdDeviceToken(null);
        AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        assertNull(registered());
    }

    @Test
    public void aNotificationOpensItsOrganizationAtItsScreen() {
        AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are posted on different channels. Opening the inbox must clear id 1
        // and keep id 2.
        notifications.notify(1, new Notification.Builder(context, "inbox").setContentTitle("New message").build());
        notifications.notify(2, new Notification.Builder(context, "announcements").setContentTitle("News").build());

        // Both tenants are signed in and harbor was selected last, so the tap must switch the app
        // to meadow.
        Activity screen = tapNotification("meadow", INBOX);
        assertTrue(screen instanceof MainActivity);
        assertEquals("meadow", ApplicationManager.getInstance().getSelectedOrg().getTenantCode());
        assertTrue(Drawer.content(screen) instanceof InboxFragment);
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void aNotificationOfAnOrganizationNotSignedInOpensItsLogin() {
        AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");

        Activity screen = tapNotification("meadow", INBOX);
        // Meadow has no session here, so the tap leads to its login with the tenant code passed
        // on.
        assertTrue(screen instanceof LoginActivity);
        assertEquals("meadow", screen.getIntent().getStringExtra("TenantCode"));
    }

    /** The launch a tapped push notification makes (as the messaging service builds it). */
    private Activity tapNotification(String tenant, String item) {
        Intent intent = new Intent(context, LoaderActivity.class);
        intent.putExtra("GCMTenantCode", tenant);
        intent.putExtra("SelectedItem", item);
        // NEW_TASK with CLEAR_TASK drops the current screens, so the activity settled on is the
        // one the loader routes to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppHost.start(intent);
        return AppHost.settle();
    }

    /** The last registration of this installation the gateway accepted since the test began, or null. */
    private JSONObject registered() {
        JSONObject last = null;
        for (JSONObject body : Gateway.sent(logStart, "/Device/Register")) {
            // Only bodies for this installation's id count. The last one in the log wins, as the
            // newest registration.
            if (body.optString("deviceIdentifier").equals(PreferencesManager.getInstallationId(context))) last = body;
        }
        return last;
    }

    private int badge() {
        JSONObject device = registered();
        // badgeNumber is read as a string and parsed, so "3" gives 3. Without a registration the
        // result is -1, which no real count equals.
        return device == null ? -1 : Integer.parseInt(device.optString("badgeNumber"));
    }

    /** The list position of the first unread message shown, or -1. */
    private static int firstUnread(ListView list) {
        // Only laid-out children are checked, so an unread row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View unread = list.getChildAt(i).findViewById(R.id.inboxMessageItemUnread);
            if (unread != null && unread.getVisibility() == View.VISIBLE) return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }
}
