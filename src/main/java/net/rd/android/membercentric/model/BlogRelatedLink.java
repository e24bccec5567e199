package net.rd.android.membercentric.model;

/**
 * A related link on a blog entry.
 */
public class BlogRelatedLink {
    private String relatedLinkKey;
    private String url;
    /**
     * The contributor's contact key: "" when the API names none, and null on a link just created
     * until the screen sets it to its CONTACT_KEY_SELF marker.
     */
    private String createdByContactKey;

    public BlogRelatedLink(String relatedLinkKey, String itemKey, String url, String createdByContactKey) {
        this.relatedLinkKey = relatedLinkKey;
        this.url = url;
        this.createdByContactKey = createdByContactKey;
    }

    public String getRelatedLinkKey() { return relatedLinkKey; }

    public String getUrl() { return url; }

    public String getCreatedByContactKey() { return createdByContactKey; }
    public void setCreatedByContactKey(String createdByContactKey) { this.createdByContactKey = createdByContactKey; }
}
