/*
 * Holds one inbox message so that it can be listed, sorted and searched next to the other inbox
 * entries through the InboxItem contract. getKey and getType give the list its row id and type
 * tag. toString gives the search text. Everything is fixed at construction except the read flag
 * and the list preview, which callers update afterwards through their setters.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * A message received or sent through the inbox. The "from" fields describe the sender and the
 * "to" fields the recipient.
 */
public class InboxMessage extends InboxItem {
    /**
     * Returned by both getKey and getMessageKey, so the two always agree.
     */
    private String messageKey;
    private String fromContactKey;
    private DateTime sentOn;
    private String subject;
    private String message;
    /**
     * Holds the constructor's value until setRead changes it; nothing else in the class reads or
     * updates it.
     */
    private boolean isRead;
    private String fromDisplayName;
    private String toContactKey, toDisplayName;
    private String linkToRecipientSmallImage, linkToRecipientLargeImage;
    private String linkToSenderSmallImage, linkToSenderLargeImage;
    /**
     * Exposed as isAuthorCompany, under a different name from the field.
     */
    private boolean isSenderCompany;

    /**
     * Plain-text preview for the list, built and set by InboxFragment. Starts null.
     */
    private String sanitizedDescription;

    /**
     * Stores each argument as given, with no null checks, so a null passed here comes back
     * unchanged from its getter and prints as "null" in toString.
     */
    public InboxMessage(String messageKey, String fromContactKey, DateTime sentOn, String subject, String message, boolean isRead,
                        String fromFirstName, String fromLastName, String fromDisplayName, String linkToSenderProfile,
                        String toContactKey, String toFirstName, String toLastName, String toDisplayName, String linkToRecipientProfile,
                        String linkToRecipientSmallImage, String linkToRecipientLargeImage,
                        String linkToSenderSmallImage, String linkToSenderLargeImage, boolean isSenderCompany) {
        this.messageKey = messageKey;
        this.fromContactKey = fromContactKey;
        this.sentOn = sentOn;
        this.subject = subject;
        this.message = message;
        this.isRead = isRead;
        this.fromDisplayName = fromDisplayName;
        this.toContactKey = toContactKey;
        this.toDisplayName = toDisplayName;
        this.linkToRecipientSmallImage = linkToRecipientSmallImage;
        this.linkToRecipientLargeImage = linkToRecipientLargeImage;
        this.linkToSenderSmallImage = linkToSenderSmallImage;
        this.linkToSenderLargeImage = linkToSenderLargeImage;
        this.isSenderCompany = isSenderCompany;
    }

    /** The message key. */
    @Override
    public String getKey() { return messageKey; }

    /**
     * A constant that does not depend on any field, so every message reports the same type.
     */
    @Override
    public String getType() { return "InboxMessage"; }

    public String getMessageKey() { return messageKey; }

    public String getFromContactKey() { return fromContactKey; }

    public String getFromDisplayName() { return fromDisplayName; }

    public String getToContactKey() { return toContactKey; }

    public String getToDisplayName() { return toDisplayName; }

    public String getSubject() { return subject; }

    public String getMessage() { return message; }

    public DateTime getSentOn() { return sentOn; }

    public boolean isRead() { return isRead; }
    /**
     * Changes only the flag; no other field or the preview is touched.
     */
    public void setRead(boolean isRead) { this.isRead = isRead; }

    public String getLinkToRecipientSmallImage() { return linkToRecipientSmallImage; }

    public String getLinkToRecipientLargeImage() { return linkToRecipientLargeImage; }

    public String getLinkToSenderSmallImage() { return linkToSenderSmallImage; }

    public String getLinkToSenderLargeImage() { return linkToSenderLargeImage; }

    /**
     * Whether the sender is a company (the API's IsSenderCompany); the picture is then shown
     * uncropped.
     */
    public boolean isAuthorCompany() { return isSenderCompany; }

    public String getSanitizedDescription() { return sanitizedDescription; }
    /**
     * Accepts any value without checks; passing null returns the preview to its starting state.
     */
    public void setSanitizedDescription(String sanitizedDescription) { this.sanitizedDescription = sanitizedDescription; }

    /**
     * For example, subject "Hi", sender "Ann", recipient "Bob" and message "See you" give "hi |
     * ann | bob | see you". The full message body is part of the text, so a query can match words
     * anywhere in it.
     */
    @Override
    public String toString() {
        // Null fields print as "null".
        return (subject + " | " + fromDisplayName + " | " + toDisplayName + " | " + message).toLowerCase();
    }
}
