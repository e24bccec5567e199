package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * A friend request shown in the inbox. The name and image fields describe the other person.
 */
public class FriendRequest extends InboxItem {
    private String friendRequestRecordKey;
    private String requestorContactKey;
    private String requesteeContactKey;
    private String requestedByContactKey;
    /** invitedOn and acceptedOn are null when the API's value could not be parsed. */
    private DateTime invitedOn;
    private DateTime acceptedOn;
    private boolean isActive;
    private String firstName, lastName, displayName;
    private String linkToSmallImage, linkToLargeImage;
    private boolean isCompany;

    public FriendRequest(String friendRequestRecordKey, String requestorContactKey, String requesteeContactKey, String requestedByContactKey,
                         DateTime invitedOn, DateTime acceptedOn, boolean isActive, DateTime requestedDate,
                         String firstName, String lastName, String displayName,
                         String linkToProfile, String linkToSmallImage, String linkToLargeImage, boolean isCompany) {
        this.friendRequestRecordKey = friendRequestRecordKey;
        this.requestorContactKey = requestorContactKey;
        this.requesteeContactKey = requesteeContactKey;
        this.requestedByContactKey = requestedByContactKey;
        this.invitedOn = invitedOn;
        this.acceptedOn = acceptedOn;
        this.isActive = isActive;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.linkToSmallImage = linkToSmallImage;
        this.linkToLargeImage = linkToLargeImage;
        this.isCompany = isCompany;
    }

    /** The friend request record key. */
    @Override
    public String getKey() { return friendRequestRecordKey; }

    @Override
    public String getType() { return "FriendRequest"; }

    public String getFriendRequestRecordKey() { return friendRequestRecordKey; }

    public String getRequestorContactKey() { return requestorContactKey; }

    public String getRequesteeContactKey() { return requesteeContactKey; }

    public String getRequestedByContactKey() { return requestedByContactKey; }

    public DateTime getInvitedOn() { return invitedOn; }

    public String getFirstName() { return firstName; }

    public String getDisplayName() { return displayName; }

    public String getLinkToSmallImage() { return linkToSmallImage; }

    public String getLinkToLargeImage() { return linkToLargeImage; }

    /** Whether the other party is a company (the API's IsCompany). */
    public boolean isSenderCompany() { return isCompany; }

    /** True once the request has been accepted; the detail screen then hides confirm/reject. */
    public boolean isActive() { return isActive; }
    public void setActive(boolean isActive) { this.isActive = isActive; }

    @Override
    public String toString() {
        // Null fields print as "null".
        return (displayName + " | " + firstName + " | " + lastName).toLowerCase();
    }
}
