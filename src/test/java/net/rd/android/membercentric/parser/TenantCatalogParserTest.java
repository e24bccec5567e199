/*
 * Feeds hand-written JSON to TenantCatalogParser.readExpressTenantCatalog and checks the
 * Organization objects it builds. One input is an array holding a fully filled tenant and a tenant
 * with only a code. The other is the full tenant on its own, not inside an array, which must still
 * give a list of one.
 */
package net.rd.android.membercentric.parser;

import android.util.JsonReader;

import net.rd.android.membercentric.model.Organization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TenantCatalogParserTest {
    /**
     * Fills every section the parser reads, plus an Unknown field holding a nested object and
     * array, which parsing must skip without failing. PurchaseLevel is given as a string.
     */
    private static final String ALPHA = "{\"TenantCode\":\"alpha\",\"ShortName\":\"Alpha\",\"HlIAMKey\":\"iam-alpha\","
            + "\"MainColor\":\"#204080\",\"HighlightColor\":\"#E07020\","
            + "\"MenuItems\":[{\"Id\":\"torino://current-tenant/inbox\",\"Label\":\"Inbox\"},"
            + "{\"Id\":\"torino://current-tenant/announcements\",\"Label\":\"News\",\"Data\":\"general\"}],"
            + "\"Feeds\":[{\"Type\":\"rss\",\"Name\":\"Blog\",\"Url\":\"https://gateway.example/rss\"}],"
            + "\"CustomNavigationItems\":[{\"Label\":\"Shop\",\"Icon\":\"nav_link\",\"Url\":\"https://shop.example\"}],"
            + "\"Sponsorships\":[{\"Id\":7,\"ImageUrl\":\"https://gateway.example/ad.png\",\"ClickUrl\":\"https://ad.example\"}],"
            + "\"PurchaseLevel\":\"4000\",\"Unknown\":{\"a\":[1,2]}}";

    @Test
    public void catalogParsesIntoOrganizationsWithMenusFeedsAndColours() throws Exception {
        List<Organization> orgs = new TenantCatalogParser().readExpressTenantCatalog(
                new JsonReader(new StringReader("[" + ALPHA + ",{\"TenantCode\":\"beta\"}]")));

        assertEquals(2, orgs.size());
        Organization alpha = orgs.get(0);
        assertEquals("iam-alpha", alpha.getHlIAMKey());
        // Colour strings become ARGB ints with full alpha, so #204080 gives 0xff204080 and #E07020
        // gives 0xffe07020.
        assertEquals(0xff204080, alpha.getMainColor());
        assertEquals(0xffe07020, alpha.getHighlightColor());
        assertEquals(2, alpha.getMenuItems().size());
        assertEquals("torino://current-tenant/announcements", alpha.getMenuItems().get(1).getId());
        assertEquals("general", alpha.getMenuItems().get(1).getData());
        assertEquals(1, alpha.getFeeds().size());
        assertEquals("rss", alpha.getFeeds().get(0).getType());
        // Custom navigation links are looked up by their label.
        assertEquals("https://shop.example", alpha.getCustomNavUrlByLabel("Shop"));
        // With a single sponsorship listed, the random pick can only be the one with Id 7.
        assertEquals(7, alpha.getRandomSponsorship().getId());
        // The string "4000" is read as the int 4000.
        assertEquals(4000, alpha.getPurchaseLevel());

        Organization beta = orgs.get(1);
        // A tenant with no MainColor gets 0xff909090, and with no Feeds gets an empty list rather
        // than null.
        assertEquals(0xff909090, beta.getMainColor());
        assertEquals(0, beta.getFeeds().size());
    }

    @Test
    public void aCachedBrandedTenantParsesAsACatalogOfOne() throws Exception {
        List<Organization> orgs = new TenantCatalogParser().readExpressTenantCatalog(new JsonReader(new StringReader(ALPHA)));
        assertEquals(1, orgs.size());
        assertEquals("alpha", orgs.get(0).getTenantCode());
    }
}
