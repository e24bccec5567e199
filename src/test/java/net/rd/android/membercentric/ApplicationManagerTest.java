package net.rd.android.membercentric;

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

import stubs.keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {
    private static final String CATALOG = "[{\"TenantCode\":\"alpha\",\"ShortName\":\"Alpha\",\"LongName\":\"Alpha Society\","
            + "\"MainColor\":\"#204080\",\"HighlightColor\":\"#E07020\",\"HlIAMKey\":\"iam-alpha\"},"
            + "{\"TenantCode\":\"beta\",\"ShortName\":\"Beta\",\"HlIAMKey\":\"iam-beta\"}]";

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void applicationStartsWithAnEmptyDatabase() {
        ApplicationManager app = ApplicationManager.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertTrue(app.getUserDataDb().myOrgDao().getAll().isEmpty());
    }

    @Test
    public void cachedCatalogRestoresSignedInOrgsWithTheirWidgetItems() {
        ApplicationManager app = ApplicationManager.getInstance();
        PreferencesManager.setTenantCatalog(app, CATALOG);
        // As LoginActivity does: read the stored credentials once, then store the new ones
        PreferencesManager.getCredentials(app, "alpha");
        PreferencesManager.setCredentials(app, "alpha", new UserCredentials("ann", "secret"));

        // A process start with an empty MyOrg table
        app.onCreate();

        List<MyOrg> orgs = ApplicationManager.getInstance().getUserDataDb().myOrgDao().getAll();
        assertEquals(1, orgs.size());
        MyOrg alpha = orgs.get(0);
        assertEquals("alpha", alpha.getTenantCode());
        assertEquals("Alpha Society", alpha.getLongName());
        assertEquals(0xff204080, alpha.getMainColor());
        assertEquals(0xffe07020, alpha.getHlColor());

        List<DashboardWidgetItem> items = ApplicationManager.getInstance().getUserDataDb().dashboardWidgetItemDao().getItems("alpha");
        assertEquals(4, items.size());
        assertNotNull(ApplicationManager.getInstance().getUserDataDb().dashboardWidgetItemDao().getItem("alpha", 1));
    }
}
