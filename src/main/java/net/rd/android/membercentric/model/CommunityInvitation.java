package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * An invitation to join a community, shown in the inbox. The "invitedBy" fields describe the
 * person who sent it; contactKey describes the invited user.
 */
public class CommunityInvitation extends InboxItem {
    private String communityInvitationKey;
    private String contactKey;
    private String communityName;
    private String invitedByContactKey;
    private String invitedByDisplayName;
    private String invitationText;
    private String linkToInvitedBySmallImage, linkToInvitedByLargeImage;
    /** Null when the API's InvitedOn could not be parsed. */
    private DateTime invitedOn;
    private boolean isActive;
    private boolean isSenderCompany;

    /**
     * @param isSenderCompany the inviter's IsCompany flag (InvitedByContact.IsCompany)
     */
    public CommunityInvitation(String communityInvitationKey, String contactKey, String communityKey, String communityName,
                               String invitedByContactKey, String invitedByDisplayName, String invitationText,
                               String contactFirstLast, String contactName, String comment,
                               String linkToInvitedBySmallImage, String linkToInvitedByLargeImage,
                               DateTime invitedOn, DateTime endDate, boolean isActive, boolean isSenderCompany) {
        this.communityInvitationKey = communityInvitationKey;
        this.contactKey = contactKey;
        this.communityName = communityName;
        this.invitedByContactKey = invitedByContactKey;
        this.invitedByDisplayName = invitedByDisplayName;
        this.invitationText = invitationText;
        this.linkToInvitedBySmallImage = linkToInvitedBySmallImage;
        this.linkToInvitedByLargeImage = linkToInvitedByLargeImage;
        this.invitedOn = invitedOn;
        this.isActive = isActive;
        this.isSenderCompany = isSenderCompany;
    }

    /** The community invitation key. */
    @Override
    public String getKey() { return communityInvitationKey; }

    @Override
    public String getType() { return "CommunityInvitation"; }

    public String getCommunityInvitationKey() { return communityInvitationKey; }

    public String getContactKey() { return contactKey; }

    public String getInvitedByContactKey() { return invitedByContactKey; }

    public String getInvitedByDisplayName() { return invitedByDisplayName; }

    /** HTML text. */
    public String getInvitationText() { return invitationText; }

    public DateTime getInvitedOn() { return invitedOn; }

    public String getLinkToInvitedBySmallImage() { return linkToInvitedBySmallImage; }

    public String getLinkToInvitedByLargeImage() { return linkToInvitedByLargeImage; }

    /** Whether the inviter is a company; the picture is then shown uncropped. */
    public boolean isSenderCompany() { return isSenderCompany; }

    /** True once the invitation has been accepted. */
    public boolean isActive() { return isActive; }
    public void setActive(boolean isActive) { this.isActive = isActive; }

    @Override
    public String toString() {
        // Null fields print as "null".
        return (communityName + " | " + invitedByDisplayName + " | " + invitationText).toLowerCase();
    }
}
