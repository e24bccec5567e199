/*
 * Holds one organization announcement whose values are set only by the constructor and read
 * through getters, with no setters to change them later.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * An announcement of the organization. hyperlink and linkText are "" when the announcement has no
 * link.
 */
public class Announcement {
    private String subject;
    private String body;
    private String hyperlink;
    private String linkText;
    private String announcementKey;
    /**
     * Joda-Time DateTime is immutable, so handing it out through the getter does not let callers
     * change this announcement.
     */
    private DateTime createdOn;

    /**
     * Stores each argument as given, without checks, so null values pass through to the getters
     * unchanged.
     */
    public Announcement(String subject, String body, String hyperlink, String linkText, String announcementKey, DateTime createdOn) {
        this.subject = subject;
        this.body = body;
        this.hyperlink = hyperlink;
        this.linkText = linkText;
        this.announcementKey = announcementKey;
        this.createdOn = createdOn;
    }

    public String getSubject() { return subject; }

    /** HTML text. */
    public String getBody() { return body; }

    public String getHyperlink() { return hyperlink; }

    public String getLinkText() { return linkText; }

    public String getAnnouncementKey() { return announcementKey; }

    public DateTime getCreatedOn() { return createdOn; }
}
