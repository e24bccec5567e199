package net.rd.android.membercentric.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One tenant of the catalog, built by TenantCatalogParser. Strings are never null ("" when the
 * catalog leaves them out), lists are never null, colours are packed 0xAARRGGBB ints.
 */
public class Organization {
    private static final Random random = new Random();

    private String tenantCode;
    private String shortName, longName, brandedName, logoUrl;
    private int mainColor, highlightColor;
    /** 0 means no background colour is configured. */
    private int backgroundColor;
    /** IAM application key, sent with logins and API calls. */
    private String hlIAMKey;

    private List<MainMenuItem> menuItems;
    private ArrayList<CustomNavigationItem> customNavigationItems;
    private List<Feed> feeds;
    private List<Sponsorship> sponsorships;
    /** Menu ids (or short feature keys such as "blog") of features turned off for this tenant. */
    private ArrayList<String> disabledMenuItems;

    private String communityUrl, passwordRecoveryUrl, supportUrl, aboutText;

    // Companion app (Eventsential) launch data
    private String esAppName, esAppLogoUrl, esPackageId;
    private Long esOrgId;

    /** 4000 enables app shortcuts and the shortcut offer after login. */
    private int purchaseLevel;
    private Boolean includeAnnouncementsWithNoType;
    private String volunteerLabel;

    public Organization(String tenantCode, String shortName, String longName, String brandedName, String logoUrl,
                        int mainColor, int highlightColor, int backgroundColor, String hlIAMKey,
                        List<MainMenuItem> menuItems, ArrayList<CustomNavigationItem> customNavigationItems,
                        List<Feed> feeds, List<Sponsorship> sponsorships, ArrayList<String> disabledMenuItems,
                        String communityUrl, String passwordRecoveryUrl, String supportUrl, String aboutText,
                        String esAppName, String esAppLogoUrl, String esPackageId, Long esOrgId,
                        int purchaseLevel, Boolean includeAnnouncementsWithNoType, String volunteerLabel) {
        this.tenantCode = tenantCode;
        this.shortName = shortName;
        this.longName = longName;
        this.brandedName = brandedName;
        this.logoUrl = logoUrl;
        this.mainColor = mainColor;
        this.highlightColor = highlightColor;
        this.backgroundColor = backgroundColor;
        this.hlIAMKey = hlIAMKey;
        this.menuItems = menuItems;
        this.customNavigationItems = customNavigationItems;
        this.feeds = feeds;
        this.sponsorships = sponsorships;
        this.disabledMenuItems = disabledMenuItems;
        this.communityUrl = communityUrl;
        this.passwordRecoveryUrl = passwordRecoveryUrl;
        this.supportUrl = supportUrl;
        this.aboutText = aboutText;
        this.esAppName = esAppName;
        this.esAppLogoUrl = esAppLogoUrl;
        this.esPackageId = esPackageId;
        this.esOrgId = esOrgId;
        this.purchaseLevel = purchaseLevel;
        this.includeAnnouncementsWithNoType = includeAnnouncementsWithNoType;
        this.volunteerLabel = volunteerLabel;
    }

    public String getTenantCode() { return tenantCode; }

    public String getShortName() { return shortName; }

    public String getLongName() { return longName; }

    public String getBrandedName() { return brandedName; }

    public String getLogoUrl() { return logoUrl; }

    public int getMainColor() { return mainColor; }

    public int getHighlightColor() { return highlightColor; }

    public int getBackgroundColor() { return backgroundColor; }

    public String getHlIAMKey() { return hlIAMKey; }

    public List<MainMenuItem> getMenuItems() { return menuItems; }

    public ArrayList<CustomNavigationItem> getCustomNavigationItems() { return customNavigationItems; }

    public List<Feed> getFeeds() { return feeds; }

    public ArrayList<String> getDisabledMenuItems() { return disabledMenuItems; }

    public String getCommunityUrl() { return communityUrl; }

    public String getPasswordRecoveryUrl() { return passwordRecoveryUrl; }

    public String getSupportUrl() { return supportUrl; }

    public String getAboutText() { return aboutText; }

    public String getEsAppName() { return esAppName; }

    public String getEsAppLogoUrl() { return esAppLogoUrl; }

    public String getEsPackageId() { return esPackageId; }

    public Long getEsOrgId() { return esOrgId; }

    public int getPurchaseLevel() { return purchaseLevel; }

    public Boolean getIncludeAnnouncementsWithNoType() { return includeAnnouncementsWithNoType; }

    public String getVolunteerLabel() { return volunteerLabel; }
    public void setVolunteerLabel(String volunteerLabel) { this.volunteerLabel = volunteerLabel; }

    /**
     * @return one of this org's sponsorships picked at random on every call, or null when it has
     * none
     */
    public Sponsorship getRandomSponsorship() {
        if (sponsorships.isEmpty()) return null;
        return sponsorships.get(random.nextInt(sponsorships.size()));
    }

    /**
     * @return the url of the first custom navigation item whose label equals {@code label}
     * (case-sensitive), or null when there is none
     */
    public String getCustomNavUrlByLabel(String label) {
        for (CustomNavigationItem item : customNavigationItems) {
            if (label.equals(item.getLabel())) {
                return item.getUrl();
            }
        }
        return null;
    }
}
