package net.rd.android.membercentric.model;

/**
 * A community as listed by the Communities API, built by CommunitiesParser. Keys are GUID
 * strings; a community without a discussion or library carries the all-zero GUID there.
 */
public class Community {
    private String communityKey, communityName, description;
    private String discussionKey, discussionName;
    private String libraryKey, libraryName;
    /** Counts are primitive ints because callers pass them through Intent extras as ints. */
    private int memberCount, discussionCount, documentCount, blogCount;
    private boolean subscribedToDiscussion;

    public Community(String communityKey, String communityName, String description,
                     String discussionKey, String discussionName, String libraryKey, String libraryName,
                     int memberCount, int discussionCount, int documentCount, int blogCount,
                     boolean subscribedToDiscussion) {
        this.communityKey = communityKey;
        this.communityName = communityName;
        this.description = description;
        this.discussionKey = discussionKey;
        this.discussionName = discussionName;
        this.libraryKey = libraryKey;
        this.libraryName = libraryName;
        this.memberCount = memberCount;
        this.discussionCount = discussionCount;
        this.documentCount = documentCount;
        this.blogCount = blogCount;
        this.subscribedToDiscussion = subscribedToDiscussion;
    }

    public String getCommunityKey() { return communityKey; }

    public String getCommunityName() { return communityName; }

    public String getDescription() { return description; }

    public String getDiscussionKey() { return discussionKey; }

    public String getDiscussionName() { return discussionName; }

    public String getLibraryKey() { return libraryKey; }

    public String getLibraryName() { return libraryName; }

    public int getMemberCount() { return memberCount; }

    public int getDiscussionCount() { return discussionCount; }

    public int getDocumentCount() { return documentCount; }

    public int getBlogCount() { return blogCount; }

    public boolean isSubscribedToDiscussion() { return subscribedToDiscussion; }

    /**
     * Orders communities by name, ignoring case (the drawer and community lists use this order).
     * Null communities sort first.
     */
    public static class Comparator implements java.util.Comparator<Community> {
        public Comparator() {
        }

        @Override
        public int compare(Community lhs, Community rhs) {
            if (lhs == null) return rhs == null ? 0 : -1;
            if (rhs == null) return 1;
            return lhs.getCommunityName().compareToIgnoreCase(rhs.getCommunityName());
        }
    }
}
