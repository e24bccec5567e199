package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * A discussion thread with a summary of its latest post. DiscussionsFragment also uses a
 * placeholder thread whose threadKey is its LOAD_MORE marker and whose other fields are null.
 */
public class DiscussionThread {
    private String threadKey;
    private String discussionKey;
    private String communityName;
    private String subject;
    /** Number of posts, the opening post included. */
    private Integer messageCount;
    private DateTime lastPostDate;
    private String lastPostAuthorName;
    private String lastPostAuthorPictureUrl;
    private boolean lastPostAuthorIsCompany;

    public DiscussionThread(String threadKey, String discussionKey, String communityName, String subject, Integer messageCount,
                            DateTime lastPostDate, String lastPostAuthorName, String lastPostAuthorPictureUrl,
                            boolean lastPostAuthorIsCompany) {
        this.threadKey = threadKey;
        this.discussionKey = discussionKey;
        this.communityName = communityName;
        this.subject = subject;
        this.messageCount = messageCount;
        this.lastPostDate = lastPostDate;
        this.lastPostAuthorName = lastPostAuthorName;
        this.lastPostAuthorPictureUrl = lastPostAuthorPictureUrl;
        this.lastPostAuthorIsCompany = lastPostAuthorIsCompany;
    }

    public String getThreadKey() { return threadKey; }

    public String getDiscussionKey() { return discussionKey; }

    public String getCommunityName() { return communityName; }

    public String getSubject() { return subject; }

    public Integer getMessageCount() { return messageCount; }

    public DateTime getLastPostDate() { return lastPostDate; }

    public String getLastPostAuthorName() { return lastPostAuthorName; }

    public String getLastPostAuthorPictureUrl() { return lastPostAuthorPictureUrl; }

    /** Whether the author of the latest post is a company. */
    public boolean getIsAuthorCompany() { return lastPostAuthorIsCompany; }
}
