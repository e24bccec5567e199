package net.rd.android.membercentric.model;

/**
 * A news feed configured for an organization. Only the types {@code "twitter"} and
 * {@code "rss"} get a drawer row; other types are ignored.
 */
public class Feed {
    private String type;
    private String name;
    private String url;

    public Feed(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    public String getType() { return type; }

    public String getName() { return name; }

    public String getUrl() { return url; }
}
