/*
 * Robolectric tests of the application object at start-up. A fresh process has no organizations.
 * The second test sets up what a signed-in user leaves behind, a cached tenant catalog and stored
 * credentials for one tenant, then runs onCreate again. It checks that the organization is rebuilt
 * from the catalog, colors included, together with its widget items.
 */
package net.rd.android.membercentric;

import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.room.DashboardWidgetItem;
import net.rd.android.membercentric.room.MyOrg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {
    @Before
    public void setUp() {
        // Before each test this starts the stub server and installs the key store provider, so
        // network and credential calls work under the test runner.
        AppHost.prepare();
    }

    @Test
    public void applicationStartsWithAnEmptyDatabase() {
        ApplicationManager app = ApplicationManager.getInstance();
        // getInstance must be the object Robolectric created as the application, so the database
        // checked here is the app's own.
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertTrue(app.getUserDataDb().myOrgDao().getAll().isEmpty());
    }

    @Test
    public void cachedCatalogRestoresSignedInOrgsWithTheirWidgetItems() {
        ApplicationManager app = ApplicationManager.getInstance();
        // The catalog is cached as the app's catalog timer caches it
        assertTrue(NetworkManager.getInstance().getTenantCatalog(app, false, "").success);
        // As LoginActivity does: read the stored credentials once, then store the new ones
        PreferencesManager.getCredentials(app, "harbor");
        PreferencesManager.setCredentials(app, "harbor", new UserCredentials("ada.lind", "Harbor-Ada-1"));

        // A process start with an empty MyOrg table
        app.onCreate();

        List<MyOrg> orgs = ApplicationManager.getInstance().getUserDataDb().myOrgDao().getAll();
        // Only one tenant has stored credentials here, and exactly one organization is expected
        // back.
        assertEquals(1, orgs.size());
        MyOrg harbor = orgs.get(0);
        assertEquals("harbor", harbor.getTenantCode());
        assertEquals("Harbor Engineers Society", harbor.getLongName());
        assertEquals(0xff1b4f72, harbor.getMainColor());
        assertEquals(0xfff39c12, harbor.getHlColor());

        List<DashboardWidgetItem> items = ApplicationManager.getInstance().getUserDataDb().dashboardWidgetItemDao().getItems("harbor");
        // The restore also creates the tenant's widget rows: four of them, including the one
        // fetched with 1.
        assertEquals(4, items.size());
        assertNotNull(ApplicationManager.getInstance().getUserDataDb().dashboardWidgetItemDao().getItem("harbor", 1));
    }
}
