package net.rd.android.membercentric.parser;

import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonToken;

import net.rd.android.membercentric.model.CustomNavigationItem;
import net.rd.android.membercentric.model.Feed;
import net.rd.android.membercentric.model.MainMenuItem;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Sponsorship;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tenant catalog ({@code /Tenants}, a JSON array of tenant objects) and the branded
 * tenant details ({@code /Tenants/Branded/<CODE>}, one tenant object) into {@link Organization}s.
 * <p>
 * Accepted shape of one tenant object. Every key is optional; unknown keys are skipped. Strings
 * default to {@code ""}.
 * <pre>
 * {
 *   "TenantCode":          string   getTenantCode(); lower-cased by callers as a cache key
 *   "ShortName":           string   getShortName()
 *   "LongName":            string   getLongName()
 *   "BrandedName":         string   getBrandedName(); "" or "null" means none
 *   "LogoUrl":             string   getLogoUrl()
 *   "MainColor":           string   "#RRGGBB" (or "#AARRGGBB"), getMainColor() as an ARGB int;
 *                                   absent gives 0xff909090
 *   "HighlightColor":      string   same format, getHighlightColor(); default 0xff0f68b3
 *   "BackgroundColor":     string   same format, getBackgroundColor(); default 0 (none)
 *   "HlIAMKey":            string   getHlIAMKey(); a cached catalog whose first org has an
 *                                   empty key is not reused
 *   "MenuItems":           array of objects, getMenuItems(), in drawer order:
 *       { "Id":    string  feature id, one of torino://current-tenant/user-profile, inbox,
 *                          all-discussions, people, events, volunteer, announcements, blog,
 *                          library, launch/eventsential (other ids are not shown),
 *         "Label": string  row label,
 *         "Data":  string  optional; announcement type keys for the announcements item,
 *                          otherwise null }
 *                          Icons are not read: the menu item's icon resource is 0, and
 *                          MainActivity picks the drawable for each feature id itself.
 *   "CustomNavigationItems": array of objects, getCustomNavigationItems():
 *       { "Label": string, "Icon": string (drawable resource name, e.g. "nav_globe"),
 *         "Url": string, "Description": string (shown on the About screen) }
 *   "Feeds":               array of objects, getFeeds():
 *       { "Type": string ("twitter" | "rss"), "Name": string, "Url": string }
 *   "Sponsorships":        array of objects, getRandomSponsorship():
 *       { "Id": int (ad id), "ImageUrl": string, "ClickUrl": string }
 *   "DisabledMenuItems":   array of strings, getDisabledMenuItems(); the drawer matches full
 *                          feature ids (torino://current-tenant/blog), the community screen
 *                          matches the short key "blog"
 *   "CommunityUrl":        string   getCommunityUrl(); "" hides the "view site" row
 *   "PasswordRecoveryUrl": string   getPasswordRecoveryUrl()
 *   "SupportUrl":          string   getSupportUrl()
 *   "AboutText":           string   getAboutText() (HTML)
 *   "EsAppName":           string   getEsAppName()
 *   "EsAppLogoUrl":        string   getEsAppLogoUrl()
 *   "EsPackageId":         string   getEsPackageId(); "" hides the Eventsential row
 *   "EsOrgId":             number (long)  getEsOrgId(); default 0
 *   "PurchaseLevel":       number (int)   getPurchaseLevel(); default 0, 4000 enables shortcuts
 *   "IncludeAnnouncementsWithNoType": boolean  getIncludeAnnouncementsWithNoType(); default true
 *   "VolunteerLabel":      string   getVolunteerLabel() (replaced by the volunteer menu label
 *                                   once the drawer is built)
 * }
 * </pre>
 * Numbers may also be sent as numeric strings.
 * Wrong value types (for example an object where a string is expected) throw
 * IllegalStateException, an unparseable colour throws IllegalArgumentException, and a malformed
 * document throws IOException; callers catch all three.
 */
public class TenantCatalogParser {
    private static final int DEFAULT_MAIN_COLOR = 0xff909090;
    private static final int DEFAULT_HIGHLIGHT_COLOR = 0xff0f68b3;

    public TenantCatalogParser() {
    }

    /**
     * Reads the full catalog: a top-level array of tenant objects. A top-level single tenant
     * object is also accepted and gives a one-element list, because the cached catalog of a
     * branded build holds the branded-tenant object and is re-read through this method.
     */
    public List<Organization> readExpressTenantCatalog(JsonReader reader) throws IOException {
        List<Organization> orgs = new ArrayList<>();

        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                orgs.add(readOrganization(reader));
            }
            reader.endArray();
        } else {
            orgs.add(readOrganization(reader));
        }

        return orgs;
    }

    /**
     * Reads one tenant object (see the class comment for its keys).
     */
    public Organization readOrganization(JsonReader reader) throws IOException {
        String tenantCode = "", shortName = "", longName = "", brandedName = "", logoUrl = "";
        int mainColor = DEFAULT_MAIN_COLOR, highlightColor = DEFAULT_HIGHLIGHT_COLOR, backgroundColor = 0;
        String hlIAMKey = "";
        List<MainMenuItem> menuItems = new ArrayList<>();
        ArrayList<CustomNavigationItem> customNavigationItems = new ArrayList<>();
        List<Feed> feeds = new ArrayList<>();
        List<Sponsorship> sponsorships = new ArrayList<>();
        ArrayList<String> disabledMenuItems = new ArrayList<>();
        String communityUrl = "", passwordRecoveryUrl = "", supportUrl = "", aboutText = "";
        String esAppName = "", esAppLogoUrl = "", esPackageId = "";
        long esOrgId = 0;
        int purchaseLevel = 0;
        boolean includeAnnouncementsWithNoType = true;
        String volunteerLabel = "";

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "TenantCode": tenantCode = reader.nextString(); break;
                case "ShortName": shortName = reader.nextString(); break;
                case "LongName": longName = reader.nextString(); break;
                case "BrandedName": brandedName = reader.nextString(); break;
                case "LogoUrl": logoUrl = reader.nextString(); break;
                case "MainColor": mainColor = Color.parseColor(reader.nextString()); break;
                case "HighlightColor": highlightColor = Color.parseColor(reader.nextString()); break;
                case "BackgroundColor": backgroundColor = Color.parseColor(reader.nextString()); break;
                case "HlIAMKey": hlIAMKey = reader.nextString(); break;
                case "MenuItems": readMenuItems(reader, menuItems); break;
                case "CustomNavigationItems": readCustomNavigationItems(reader, customNavigationItems); break;
                case "Feeds": readFeeds(reader, feeds); break;
                case "Sponsorships": readSponsorships(reader, sponsorships); break;
                case "DisabledMenuItems": readStrings(reader, disabledMenuItems); break;
                case "CommunityUrl": communityUrl = reader.nextString(); break;
                case "PasswordRecoveryUrl": passwordRecoveryUrl = reader.nextString(); break;
                case "SupportUrl": supportUrl = reader.nextString(); break;
                case "AboutText": aboutText = reader.nextString(); break;
                case "EsAppName": esAppName = reader.nextString(); break;
                case "EsAppLogoUrl": esAppLogoUrl = reader.nextString(); break;
                case "EsPackageId": esPackageId = reader.nextString(); break;
                case "EsOrgId": esOrgId = reader.nextLong(); break;
                case "PurchaseLevel": purchaseLevel = reader.nextInt(); break;
                case "IncludeAnnouncementsWithNoType": includeAnnouncementsWithNoType = reader.nextBoolean(); break;
                case "VolunteerLabel": volunteerLabel = reader.nextString(); break;
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();

        return new Organization(tenantCode, shortName, longName, brandedName, logoUrl,
                mainColor, highlightColor, backgroundColor, hlIAMKey,
                menuItems, customNavigationItems, feeds, sponsorships, disabledMenuItems,
                communityUrl, passwordRecoveryUrl, supportUrl, aboutText,
                esAppName, esAppLogoUrl, esPackageId, esOrgId,
                purchaseLevel, includeAnnouncementsWithNoType, volunteerLabel);
    }

    // Arrays

    private void readMenuItems(JsonReader reader, List<MainMenuItem> items) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            String id = "", label = "";
            Object data = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "Id": id = reader.nextString(); break;
                    case "Label": label = reader.nextString(); break;
                    case "Data": data = reader.nextString(); break;
                    default: reader.skipValue(); break;
                }
            }
            reader.endObject();

            // The drawer chooses each feature's drawable from its id, so no icon is stored here.
            items.add(new MainMenuItem(id, label, data, 0));
        }
        reader.endArray();
    }

    private void readCustomNavigationItems(JsonReader reader, List<CustomNavigationItem> items) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            String label = "", icon = "", url = "", description = "";

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "Label": label = reader.nextString(); break;
                    case "Icon": icon = reader.nextString(); break;
                    case "Url": url = reader.nextString(); break;
                    case "Description": description = reader.nextString(); break;
                    default: reader.skipValue(); break;
                }
            }
            reader.endObject();

            items.add(new CustomNavigationItem(label, icon, url, description));
        }
        reader.endArray();
    }

    private void readFeeds(JsonReader reader, List<Feed> feeds) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            String type = "", name = "", url = "";

            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                    case "Type": type = reader.nextString(); break;
                    case "Name": name = reader.nextString(); break;
                    case "Url": url = reader.nextString(); break;
                    default: reader.skipValue(); break;
                }
            }
            reader.endObject();

            feeds.add(new Feed(type, name, url));
        }
        reader.endArray();
    }

    private void readSponsorships(JsonReader reader, List<Sponsorship> sponsorships) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            int id = 0;
            String imageUrl = "", clickUrl = "";

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "Id": id = reader.nextInt(); break;
                    case "ImageUrl": imageUrl = reader.nextString(); break;
                    case "ClickUrl": clickUrl = reader.nextString(); break;
                    default: reader.skipValue(); break;
                }
            }
            reader.endObject();

            sponsorships.add(new Sponsorship(id, imageUrl, clickUrl));
        }
        reader.endArray();
    }

    private void readStrings(JsonReader reader, List<String> strings) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            strings.add(reader.nextString());
        }
        reader.endArray();
    }
}
