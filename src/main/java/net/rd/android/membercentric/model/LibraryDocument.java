/*
 * Carries one library document, with its author, posting date, recommendation and favourite state,
 * and its comments, attachments and related links. The detail screen edits it in place: it flips
 * the favourite and recommended flags, sets the recommendation count, and changes the three lists
 * through the references the getters return. toString gives the lower-case search text that the
 * library lists match queries against.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

import java.util.List;

/**
 * A document (entry) of a library, with its comments, attachments and related links. The library
 * lists also use a placeholder document whose documentKey is their LOAD_MORE marker and whose
 * other fields are null.
 */
public class LibraryDocument {
    /**
     * On the placeholder document this is the only field that is set, so compare it with the
     * marker before reading any other field.
     */
    private String documentKey;
    private String documentTitle;
    /** HTML text. */
    private String description;
    private String libraryKey;
    private String authorContactKey;
    private String authorDisplayName;
    private String authorPictureUrl;
    private DateTime postedOn;
    /**
     * Not linked to isRecommended; changing one never adjusts the other, so callers must keep the
     * two in step.
     */
    private int recommendationCount;
    private boolean isFavorite;
    private boolean isRecommended;
    /**
     * The detail screen adds to and removes from these lists in place. They are null on the
     * placeholder document.
     */
    private List<LibraryComment> comments;
    private List<LibraryFile> attachments;
    private List<LibraryRelatedLink> relatedLinks;
    private boolean isAuthorCompany;

    /**
     * Keeps the three list references it is given rather than copies. A caller holding the same
     * lists sees every in-place edit made through the getters.
     */
    public LibraryDocument(String documentKey, String documentTitle, String description, String libraryKey,
                           String authorContactKey, String authorFirstName, String authorLastName, String authorDisplayName,
                           String authorPictureUrl, String authorCompanyName, String authorCompanyTitle, DateTime postedOn,
                           int recommendationCount, boolean isFavorite, boolean isRecommended,
                           List<LibraryComment> comments, List<LibraryFile> attachments, List<LibraryRelatedLink> relatedLinks,
                           boolean isAuthorCompany) {
        this.documentKey = documentKey;
        this.documentTitle = documentTitle;
        this.description = description;
        this.libraryKey = libraryKey;
        this.authorContactKey = authorContactKey;
        this.authorDisplayName = authorDisplayName;
        this.authorPictureUrl = authorPictureUrl;
        this.postedOn = postedOn;
        this.recommendationCount = recommendationCount;
        this.isFavorite = isFavorite;
        this.isRecommended = isRecommended;
        this.comments = comments;
        this.attachments = attachments;
        this.relatedLinks = relatedLinks;
        this.isAuthorCompany = isAuthorCompany;
    }

    public String getDocumentKey() { return documentKey; }

    public String getDocumentTitle() { return documentTitle; }

    public String getDescription() { return description; }

    public String getLibraryKey() { return libraryKey; }

    public String getAuthorContactKey() { return authorContactKey; }

    public String getAuthorDisplayName() { return authorDisplayName; }

    public String getAuthorPictureUrl() { return authorPictureUrl; }

    public DateTime getPostedOn() { return postedOn; }

    public boolean isAuthorCompany() { return isAuthorCompany; }

    public int getRecommendationCount() { return recommendationCount; }
    /**
     * Takes any int, with no bounds check, including negative values.
     */
    public void setRecommendationCount(int recommendationCount) { this.recommendationCount = recommendationCount; }

    public boolean isFavorite() { return isFavorite; }
    public void setFavorite(boolean isFavorite) { this.isFavorite = isFavorite; }

    public boolean isRecommended() { return isRecommended; }
    public void setRecommended(boolean isRecommended) { this.isRecommended = isRecommended; }

    /**
     * Returns the stored list itself, so adding or removing through it changes this document
     * directly; it is null on the placeholder.
     */
    public List<LibraryComment> getComments() { return comments; }

    public List<LibraryFile> getAttachments() { return attachments; }

    public List<LibraryRelatedLink> getRelatedLinks() { return relatedLinks; }

    /**
     * For example, title "Budget", description "<p>Q1</p>" and author "Ann Lee" give "budget |
     * <p>q1</p> | ann lee". The HTML tags are part of the text, so a query such as "p>" also
     * matches. The placeholder yields "null | null | null".
     */
    @Override
    public String toString() {
        // The search text in lower case. Null fields print as "null".
        return (documentTitle + " | " + description + " | " + authorDisplayName).toLowerCase();
    }
}
