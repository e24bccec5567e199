package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * A comment on a blog entry. The author fields are "" when the API names no author.
 */
public class BlogComment {
    private String commentKey;
    /** HTML text. */
    private String commentBody;
    private DateTime createdOn;
    /**
     * The author's contact key. The screens set it to their CONTACT_KEY_SELF marker on a comment
     * the user has just added, so that its edit and delete buttons show.
     */
    private String authorContactKey;
    private String authorDisplayName;
    private String authorPictureUrl;
    private boolean isAuthorCompany;

    public BlogComment(String commentKey, String commentBody, DateTime createdOn, String authorContactKey,
                    String authorFirstName, String authorLastName, String authorDisplayName, String authorPictureUrl,
                    String authorCompanyName, String authorCompanyTitle, boolean isAuthorCompany) {
        this.commentKey = commentKey;
        this.commentBody = commentBody;
        this.createdOn = createdOn;
        this.authorContactKey = authorContactKey;
        this.authorDisplayName = authorDisplayName;
        this.authorPictureUrl = authorPictureUrl;
        this.isAuthorCompany = isAuthorCompany;
    }

    public String getCommentKey() { return commentKey; }

    public String getCommentBody() { return commentBody; }
    public void setCommentBody(String commentBody) { this.commentBody = commentBody; }

    public DateTime getCreatedOn() { return createdOn; }

    public String getAuthorContactKey() { return authorContactKey; }
    public void setAuthorContactKey(String authorContactKey) { this.authorContactKey = authorContactKey; }

    public String getAuthorDisplayName() { return authorDisplayName; }

    public String getAuthorPictureUrl() { return authorPictureUrl; }

    public boolean isAuthorCompany() { return isAuthorCompany; }
}
