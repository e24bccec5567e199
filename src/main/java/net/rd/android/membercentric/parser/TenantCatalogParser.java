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
 * Accepted shape of one tenant object. Every key is optional; unknown keys are skipped, and a
 * JSON {@code null} counts as absent. Strings default to {@code ""}.
 * <pre>
 * {
 *   "TenantCode":          string   getTenantCode(); lower-cased by callers as a cache key
 *   "ShortName":           string   getShortName()
 *   "LongName":            string   getLongName()
 *   "BrandedName":         string   getBrandedName(); "" or "null" means none
 *   "LogoUrl":             string   getLogoUrl()
 *   "MainColor":           string   "#RRGGBB" (or "#AARRGGBB"), getMainColor() as an ARGB int;
 *                                   absent or unparseable gives 0xff909090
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
 * Null elements inside the arrays are skipped. Numbers may also be sent as numeric strings.
 * Wrong value types (for example an object where a string is expected) throw
 * IllegalStateException, and a malformed document throws IOException; callers catch both.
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
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    orgs.add(readOrganization(reader));
                }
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
                case "TenantCode": tenantCode = readString(reader); break;
                case "ShortName": shortName = readString(reader); break;
                case "LongName": longName = readString(reader); break;
                case "BrandedName": brandedName = readString(reader); break;
                case "LogoUrl": logoUrl = readString(reader); break;
                case "MainColor": mainColor = readColor(reader, DEFAULT_MAIN_COLOR); break;
                case "HighlightColor": highlightColor = readColor(reader, DEFAULT_HIGHLIGHT_COLOR); break;
                case "BackgroundColor": backgroundColor = readColor(reader, 0); break;
                case "HlIAMKey": hlIAMKey = readString(reader); break;
                case "MenuItems": readMenuItems(reader, menuItems); break;
                case "CustomNavigationItems": readCustomNavigationItems(reader, customNavigationItems); break;
                case "Feeds": readFeeds(reader, feeds); break;
                case "Sponsorships": readSponsorships(reader, sponsorships); break;
                case "DisabledMenuItems": readStrings(reader, disabledMenuItems); break;
                case "CommunityUrl": communityUrl = readString(reader); break;
                case "PasswordRecoveryUrl": passwordRecoveryUrl = readString(reader); break;
                case "SupportUrl": supportUrl = readString(reader); break;
                case "AboutText": aboutText = readString(reader); break;
                case "EsAppName": esAppName = readString(reader); break;
                case "EsAppLogoUrl": esAppLogoUrl = readString(reader); break;
                case "EsPackageId": esPackageId = readString(reader); break;
                case "EsOrgId": esOrgId = readLong(reader, 0); break;
                case "PurchaseLevel": purchaseLevel = readInt(reader, 0); break;
                case "IncludeAnnouncementsWithNoType": includeAnnouncementsWithNoType = readBoolean(reader, true); break;
                case "VolunteerLabel": volunteerLabel = readString(reader); break;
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

    /**
     * Consumes a JSON null and returns false, or opens the array and returns true.
     */
    private boolean beginArrayUnlessNull(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return false;
        }
        reader.beginArray();
        return true;
    }

    /**
     * Consumes a JSON null element and returns true; otherwise leaves the element in place.
     */
    private boolean skipNull(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return true;
        }
        return false;
    }

    private void readMenuItems(JsonReader reader, List<MainMenuItem> items) throws IOException {
        if (!beginArrayUnlessNull(reader)) return;
        while (reader.hasNext()) {
            if (skipNull(reader)) continue;

            String id = "", label = "";
            Object data = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "Id": id = readString(reader); break;
                    case "Label": label = readString(reader); break;
                    case "Data":
                        JsonToken token = reader.peek();
                        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                            data = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                        break;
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
        if (!beginArrayUnlessNull(reader)) return;
        while (reader.hasNext()) {
            if (skipNull(reader)) continue;

            String label = "", icon = "", url = "", description = "";

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "Label": label = readString(reader); break;
                    case "Icon": icon = readString(reader); break;
                    case "Url": url = readString(reader); break;
                    case "Description": description = readString(reader); break;
                    default: reader.skipValue(); break;
                }
            }
            reader.endObject();

            items.add(new CustomNavigationItem(label, icon, url, description));
        }
        reader.endArray();
    }

    private void readFeeds(JsonReader reader, List<Feed> feeds) throws IOException {
        if (!beginArrayUnlessNull(reader)) return;
        while (reader.hasNext()) {
            if (skipNull(reader)) continue;

            String type = "", name = "", url = "";

            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                    case "Type": type = readString(reader); break;
                    case "Name": name = readString(reader); break;
                    case "Url": url = readString(reader); break;
                    default: reader.skipValue(); break;
                }
            }
            reader.endObject();

            feeds.add(new Feed(type, name, url));
        }
        reader.endArray();
    }

    private void readSponsorships(JsonReader reader, List<Sponsorship> sponsorships) throws IOException {
        if (!beginArrayUnlessNull(reader)) return;
        while (reader.hasNext()) {
            if (skipNull(reader)) continue;

            int id = 0;
            String imageUrl = "", clickUrl = "";

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "Id": id = readInt(reader, 0); break;
                    case "ImageUrl": imageUrl = readString(reader); break;
                    case "ClickUrl": clickUrl = readString(reader); break;
                    default: reader.skipValue(); break;
                }
            }
            reader.endObject();

            sponsorships.add(new Sponsorship(id, imageUrl, clickUrl));
        }
        reader.endArray();
    }

    private void readStrings(JsonReader reader, List<String> strings) throws IOException {
        if (!beginArrayUnlessNull(reader)) return;
        while (reader.hasNext()) {
            if (skipNull(reader)) continue;
            strings.add(reader.nextString());
        }
        reader.endArray();
    }

    // Values

    private String readString(JsonReader reader) throws IOException {
        if (skipNull(reader)) return "";
        return reader.nextString();
    }

    private int readInt(JsonReader reader, int defaultValue) throws IOException {
        if (skipNull(reader)) return defaultValue;
        return reader.nextInt();
    }

    private long readLong(JsonReader reader, long defaultValue) throws IOException {
        if (skipNull(reader)) return defaultValue;
        return reader.nextLong();
    }

    private boolean readBoolean(JsonReader reader, boolean defaultValue) throws IOException {
        if (skipNull(reader)) return defaultValue;
        if (reader.peek() == JsonToken.STRING) return Boolean.parseBoolean(reader.nextString());
        return reader.nextBoolean();
    }

    /**
     * Reads a "#RRGGBB" or "#AARRGGBB" string as an ARGB int. The leading '#' may be left out.
     * Empty or unparseable values give defaultColor.
     */
    private int readColor(JsonReader reader, int defaultColor) throws IOException {
        String value = readString(reader).trim();
        if (value.isEmpty()) return defaultColor;
        try {
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
