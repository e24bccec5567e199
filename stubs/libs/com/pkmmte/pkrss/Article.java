// Stand-in for the pkrss RSS library (no registry serves it): one RSS 2.0 item, with only the
// getters the app calls (RSSFeedFragment, RSSPagerFragment, RSSDetailFragment).
package com.pkmmte.pkrss;

import android.net.Uri;

public class Article {
    private final int id;
    private final String title;
    private final Uri source;
    private final String description;
    private final String content;
    private final long date;

    Article(String title, Uri source, String description, String content, long date) {
        this.title = title;
        this.source = source;
        this.description = description;
        this.content = content;
        this.date = date;
        String key = (source == null ? "" : source.toString()) + "\n" + title + "\n" + date
                + "\n" + description;
        this.id = key.hashCode();
    }

    /** A hash of the item's link, title, date and description. */
    public int getId() {
        return id;
    }

    /** The item's title, or null. */
    public String getTitle() {
        return title;
    }

    /** The item's link, or null when it has none. */
    public Uri getSource() {
        return source;
    }

    /** The item's description as given (HTML), or null. */
    public String getDescription() {
        return description;
    }

    /** The item's content:encoded (HTML), or null. */
    public String getContent() {
        return content;
    }

    /** The pubDate in epoch milliseconds, or 0 when it is missing or does not parse. */
    public long getDate() {
        return date;
    }
}
