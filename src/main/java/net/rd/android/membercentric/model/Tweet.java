package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * A post of a Twitter feed, read from the feed's RSS items. NetworkManager fills it through the
 * setters and keeps only tweets whose message is not blank.
 */
public class Tweet {
    /** Starts as "", so a feed item without a title is a blank tweet rather than a null one. */
    private String message = "";
    private DateTime postedAt;

    public Tweet() {
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public DateTime getPostedAt() { return postedAt; }
    public void setPostedAt(DateTime postedAt) { this.postedAt = postedAt; }
}
