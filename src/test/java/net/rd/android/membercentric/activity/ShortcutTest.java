package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.TextView;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.Drawer;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.OrgShortcutInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J95 a home-screen shortcut to the organization, J96 opening the app through it. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    private Context context;
    private ShortcutManager shortcuts;

    @Before
    public void setUp() {
        AppHost.prepare();
        context = AppHost.context();
        shortcuts = context.getSystemService(ShortcutManager.class);
    }

    @Test
    public void createShortcutAsksTheLauncherToPinOneForTheOrganization() {
        Activity home = AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        Drawer.tap(home, "org-shortcut");
        assertTrue(Drawer.content(home) instanceof OrgShortcutInfoFragment);

        home.findViewById(R.id.createShortcut).performClick();
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("ds-meadow", pinned.get(0).getId());
        assertEquals("Meadow Nurses", pinned.get(0).getShortLabel().toString());
        assertEquals("meadow", pinned.get(0).getIntent().getStringExtra("TenantCode"));
    }

    @Test
    public void withoutPinningTheShortcutGoesToTheAppIconMenuUntilLogout() {
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        // Opened a second time: under Robolectric the start-up catalog broadcast can still reach
        // the first launch's finished splash, which then opens a second home below this one (on a
        // device its receiver is gone), and logout would resume that one.
        AppHost.launch();
        Activity home = AppHost.settle();
        Drawer.tap(home, "org-shortcut");

        home.findViewById(R.id.createShortcut).performClick();
        assertEquals("ds-meadow", shortcuts.getDynamicShortcuts().get(0).getId());
        assertEquals(context.getString(R.string.OrgShortcutInfoDynamicTutorial), ((TextView) home.findViewById(R.id.body)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.createShortcut).getVisibility());

        Drawer.tap(home, "torino://current-tenant/logout");
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void onlyPurchaseLevel4000OffersTheShortcut() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        assertEquals(-1, Drawer.indexOf(home, "org-shortcut"));
    }

    @Test
    public void theShortcutOpensItsOrganization() {
        Activity home = AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        Drawer.tap(home, "org-shortcut");
        home.findViewById(R.id.createShortcut).performClick();
        Intent shortcut = shortcuts.getPinnedShortcuts().get(0).getIntent();

        // Tapped while meadow is the last organization viewed: it opens at once
        Activity screen = tap(shortcut);
        assertTrue(screen instanceof MainActivity);
        assertEquals("meadow", ApplicationManager.getInstance().getSelectedOrg().getTenantCode());
    }

    /** The launcher starts a shortcut's intent in a new task. */
    private static Activity tap(Intent shortcut) {
        AppHost.start(new Intent(shortcut).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return AppHost.settle();
    }
}
