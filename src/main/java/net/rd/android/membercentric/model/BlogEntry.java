package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

import java.util.List;

/**
 * A blog entry with its comments and related links. BlogsFragment also uses placeholder entries
 * whose blogKey is its UNPUBLISHED or LOAD_MORE marker and whose other fields are null or -1.
 */
public class BlogEntry {
    private String blogKey;
    private String blogTitle;
    /** HTML text. */
    private String blogText;
    /**
     * Plain-text preview for the list. NetworkManager passes null, and BlogsFragment builds it
     * from blogText and sets it.
     */
    private String blogTextPreview;
    private DateTime createdOn;
    private boolean isPublished;
    private String viewPermission;
    /** e.g. "No Comments", "Public", "Members Only"; compared as text by the screens. */
    private String commentPermission;
    private String permalink;
    private String communityKey;
    private String authorContactKey;
    private String authorDisplayName;
    private String authorPictureUrl;
    private boolean isRecommended;
    private int recommendationCount;
    private int ratingCount;
    private int viewCount;
    private int commentCount;
    /**
     * The comment and related-link screens wrap these lists in their adapters (casting them to
     * ArrayList) and add to and remove from them in place. They are null on placeholders.
     */
    private List<BlogComment> comments;
    private List<BlogRelatedLink> relatedLinks;
    private boolean isAuthorCompany;

    public BlogEntry(String blogKey, String blogTitle, String blogText, String blogTextPreview, DateTime createdOn,
                     boolean isPublished, String viewPermission, String commentPermission, String permalink,
                     String communityKey, String communityName, String authorContactKey,
                     String authorFirstName, String authorLastName, String authorDisplayName, String authorPictureUrl,
                     String authorCompanyName, String authorCompanyTitle, boolean isRecommended,
                     int recommendationCount, int ratingCount, int viewCount, int commentCount,
                     List<BlogComment> comments, List<BlogRelatedLink> relatedLinks, boolean isAuthorCompany) {
        this.blogKey = blogKey;
        this.blogTitle = blogTitle;
        this.blogText = blogText;
        this.blogTextPreview = blogTextPreview;
        this.createdOn = createdOn;
        this.isPublished = isPublished;
        this.viewPermission = viewPermission;
        this.commentPermission = commentPermission;
        this.permalink = permalink;
        this.communityKey = communityKey;
        this.authorContactKey = authorContactKey;
        this.authorDisplayName = authorDisplayName;
        this.authorPictureUrl = authorPictureUrl;
        this.isRecommended = isRecommended;
        this.recommendationCount = recommendationCount;
        this.ratingCount = ratingCount;
        this.viewCount = viewCount;
        this.commentCount = commentCount;
        this.comments = comments;
        this.relatedLinks = relatedLinks;
        this.isAuthorCompany = isAuthorCompany;
    }

    public String getBlogKey() { return blogKey; }

    public String getBlogTitle() { return blogTitle; }

    public String getBlogText() { return blogText; }

    public String getBlogTextPreview() { return blogTextPreview; }
    public void setBlogTextPreview(String blogTextPreview) { this.blogTextPreview = blogTextPreview; }

    public DateTime getCreatedOn() { return createdOn; }

    public boolean isPublished() { return isPublished; }

    public String getViewPermission() { return viewPermission; }

    public String getCommentPermission() { return commentPermission; }

    public String getPermalink() { return permalink; }

    public String getCommunityKey() { return communityKey; }

    public String getAuthorContactKey() { return authorContactKey; }

    public String getAuthorDisplayName() { return authorDisplayName; }

    public String getAuthorPictureUrl() { return authorPictureUrl; }

    public boolean isAuthorCompany() { return isAuthorCompany; }

    public boolean isRecommended() { return isRecommended; }
    public void setRecommended(boolean isRecommended) { this.isRecommended = isRecommended; }

    public int getRecommendationCount() { return recommendationCount; }
    public void setRecommendationCount(int recommendationCount) { this.recommendationCount = recommendationCount; }

    public int getRatingCount() { return ratingCount; }

    public int getViewCount() { return viewCount; }

    public int getCommentCount() { return commentCount; }
    public void setCommentCount(int commentCount) { this.commentCount = commentCount; }

    public List<BlogComment> getComments() { return comments; }

    public List<BlogRelatedLink> getRelatedLinks() { return relatedLinks; }

    @Override
    public String toString() {
        // The search text in lower case. Null fields print as "null".
        return (blogTitle + " | " + authorDisplayName + " | " + blogText).toLowerCase();
    }
}
