package net.rd.android.membercentric.model;

/**
 * A contact that can be @-mentioned in a discussion post. mentionMarkup is the text the API
 * wants inserted into the post for the mention.
 */
public class MentionContact {
    private String contactKey;
    private String displayName;
    private String emailAddress;
    private String photoUrl;
    private String mentionMarkup;

    public MentionContact(String contactKey, String displayName, String emailAddress, String photoUrl, String mentionMarkup) {
        this.contactKey = contactKey;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.photoUrl = photoUrl;
        this.mentionMarkup = mentionMarkup;
    }

    public String getContactKey() { return contactKey; }

    public String getDisplayName() { return displayName; }

    public String getEmailAddress() { return emailAddress; }

    public String getPhotoUrl() { return photoUrl; }

    public String getMentionMarkup() { return mentionMarkup; }
}
