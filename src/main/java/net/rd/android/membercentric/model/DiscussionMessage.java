package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

import java.util.ArrayList;

/**
 * A post in a discussion thread. DiscussionsFragment also uses a placeholder post whose
 * discussionPostKey is its LOAD_MORE marker and whose other fields are null.
 */
public class DiscussionMessage {
    private String discussionPostKey;
    private String threadKey;
    private String subject;
    private DateTime datePosted;
    /** HTML body. */
    private String body;
    /** The same text without markup, as the API sends it. */
    private String bodyWithoutMarkup;
    /** HTML links to the post's attachments, "" when there are none. */
    private String attachmentsHtml;
    private String authorName;
    private String authorPictureUrl;
    private String authorContactKey;
    private String discussionName;
    private String discussionKey;
    private boolean isAuthorCompany;
    private boolean isBestAnswer;
    private int recommendationCount;
    private ArrayList<String> peopleWhoRecommendContactKeys;

    public DiscussionMessage(String discussionPostKey, String threadKey, String subject, DateTime datePosted,
                             String body, String bodyWithoutMarkup, String attachmentsHtml,
                             String authorName, String authorPictureUrl, String authorContactKey,
                             String discussionName, String discussionKey, String messageStatus,
                             boolean isPinned, boolean isAuthorCompany, boolean isBestAnswer,
                             int recommendationCount, ArrayList<String> peopleWhoRecommendContactKeys) {
        this.discussionPostKey = discussionPostKey;
        this.threadKey = threadKey;
        this.subject = subject;
        this.datePosted = datePosted;
        this.body = body;
        this.bodyWithoutMarkup = bodyWithoutMarkup;
        this.attachmentsHtml = attachmentsHtml;
        this.authorName = authorName;
        this.authorPictureUrl = authorPictureUrl;
        this.authorContactKey = authorContactKey;
        this.discussionName = discussionName;
        this.discussionKey = discussionKey;
        this.isAuthorCompany = isAuthorCompany;
        this.isBestAnswer = isBestAnswer;
        this.recommendationCount = recommendationCount;
        this.peopleWhoRecommendContactKeys = peopleWhoRecommendContactKeys;
    }

    public String getDiscussionPostKey() { return discussionPostKey; }

    public String getThreadKey() { return threadKey; }

    public String getSubject() { return subject; }

    public DateTime getDatePosted() { return datePosted; }

    public String getBody() { return body; }

    /**
     * The text shown in the post lists: the body without markup, or the HTML body when the API
     * sent no markup-free text.
     */
    public String getBodyPreview() {
        if (bodyWithoutMarkup != null && bodyWithoutMarkup.length() > 0 && !bodyWithoutMarkup.equals("null")) {
            return bodyWithoutMarkup;
        }
        return body;
    }

    public String getAuthorName() { return authorName; }

    public String getAuthorPictureUrl() { return authorPictureUrl; }

    public String getAuthorContactKey() { return authorContactKey; }

    public String getDiscussionName() { return discussionName; }

    public String getDiscussionKey() { return discussionKey; }

    public boolean isAuthorCompany() { return isAuthorCompany; }

    public boolean isBestAnswer() { return isBestAnswer; }

    /** HTML links to the attachments, "" when there are none. */
    public String getAttachmentsHtml() { return attachmentsHtml; }

    public int getRecommendationCount() { return recommendationCount; }

    /** Contact keys of the people who recommend the post; may be shorter than the count. */
    public ArrayList<String> getPeopleWhoRecommendContactKeys() { return peopleWhoRecommendContactKeys; }

    @Override
    public String toString() {
        // The search text in lower case. Null fields print as "null".
        return (subject + " | " + authorName + " | " + getBodyPreview() + " | " + discussionName).toLowerCase();
    }

    /**
     * Orders posts by date posted: oldest first when ascending, newest first otherwise.
     */
    public static class DateComparator implements java.util.Comparator<DiscussionMessage> {
        private final boolean ascending;

        public DateComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(DiscussionMessage lhs, DiscussionMessage rhs) {
            int result = lhs.getDatePosted().compareTo(rhs.getDatePosted());
            return ascending ? result : -result;
        }
    }
}
