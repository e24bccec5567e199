package net.rd.android.membercentric.model;

/**
 * An organization-defined drawer entry that opens a web page. MainActivity turns it into a
 * {@code "custom_<i>"} menu row and finds the URL again through
 * {@link Organization#getCustomNavUrlByLabel(String)}.
 */
public class CustomNavigationItem {
    private String label;
    /** Drawable resource name (not an id), resolved by the caller with Resources.getIdentifier. */
    private String icon;
    private String url;
    private String description;

    public CustomNavigationItem(String label, String icon, String url, String description) {
        this.label = label;
        this.icon = icon;
        this.url = url;
        this.description = description;
    }

    public String getLabel() { return label; }

    public String getIcon() { return icon; }

    public String getUrl() { return url; }

    public String getDescription() { return description; }
}
