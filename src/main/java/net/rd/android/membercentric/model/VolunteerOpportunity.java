package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * A volunteer opportunity and the user's application to it. Dates are in the device's zone and
 * are null when the API's value is missing or unparsable; the API's "no date" value, year 1, is
 * treated as no date as well, as the screens do for the end date. communityKey and
 * communityName are null when the opportunity belongs to no community.
 */
public class VolunteerOpportunity {
    private String opportunityKey;
    private String title;
    private String imageUrl;
    private String description;
    /** The API's StatusText, shown as it is. */
    private String opportunityStatus;
    private DateTime startDate;
    private DateTime endDate;
    private String location;
    private String communityKey;
    private String communityName;
    private String linkToOpportunity;
    private int volunteersNeeded;
    private int spacesAvailable;
    private int estimatedHours;
    private int points;
    /** The last day to sign up (the API's CloseDate). */
    private DateTime deadline;
    private String requirements;
    private boolean canSignUpViaApi;
    /** The API's ApplicationStatusText: "" when the user has not applied. */
    private String userApplicationStatus;

    public VolunteerOpportunity(String opportunityKey, String title, String imageUrl, String description, String opportunityStatus,
                                DateTime startDate, DateTime endDate, String location, String communityKey, String communityName,
                                String linkToOpportunity, int volunteersNeeded, int spacesAvailable, int estimatedHours, int points,
                                DateTime deadline, String requirements, boolean canSignUpViaApi, String userApplicationStatus) {
        this.opportunityKey = opportunityKey;
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
        this.opportunityStatus = opportunityStatus;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.communityKey = communityKey;
        this.communityName = communityName;
        this.linkToOpportunity = linkToOpportunity;
        this.volunteersNeeded = volunteersNeeded;
        this.spacesAvailable = spacesAvailable;
        this.estimatedHours = estimatedHours;
        this.points = points;
        this.deadline = deadline;
        this.requirements = requirements;
        this.canSignUpViaApi = canSignUpViaApi;
        this.userApplicationStatus = userApplicationStatus;
    }

    public String getOpportunityKey() { return opportunityKey; }

    public String getTitle() { return title; }

    public String getImageUrl() { return imageUrl; }

    public String getDescription() { return description; }

    public String getOpportunityStatus() { return opportunityStatus; }

    public DateTime getStartDate() { return startDate; }

    public DateTime getEndDate() { return endDate; }

    public DateTime getDeadline() { return deadline; }

    public String getLocation() { return location; }

    public String getCommunityName() { return communityName; }

    public String getLinkToOpportunity() { return linkToOpportunity; }

    public String getRequirements() { return requirements; }

    public String getUserApplicationStatus() { return userApplicationStatus; }

    public int getVolunteersNeeded() { return volunteersNeeded; }

    public int getSpacesAvailable() { return spacesAvailable; }

    public int getEstimatedHours() { return estimatedHours; }

    public int getPoints() { return points; }

    /**
     * Whether the opportunity is still open: it has not ended and its sign-up deadline has not
     * passed. A missing end date or deadline does not close it. The "available" list shows only
     * active opportunities.
     */
    public boolean isActive() {
        return !hasEnded() && !(isSet(deadline) && deadline.isBeforeNow());
    }

    /**
     * Whether the detail screen offers signing up: sign-up goes through the API, the user has
     * no current application, the opportunity is active and has a free space.
     */
    public boolean userCanVolunteer() {
        return canSignUpViaApi && !hasApplied() && isActive() && spacesAvailable > 0;
    }

    /**
     * Whether the detail screen offers withdrawing: sign-up goes through the API, the user has a
     * current application and the opportunity has not ended.
     */
    public boolean userCanWithdraw() {
        return canSignUpViaApi && hasApplied() && !hasEnded();
    }

    /**
     * True when the user has an application status, other than a withdrawn one (a status
     * starting with "withdr", in any case), so that after withdrawing the user can sign up again.
     */
    private boolean hasApplied() {
        if (userApplicationStatus == null || userApplicationStatus.length() == 0 || userApplicationStatus.equals("null")) {
            return false;
        }
        return !userApplicationStatus.trim().toLowerCase().startsWith("withdr");
    }

    private boolean hasEnded() {
        return isSet(endDate) && endDate.isBeforeNow();
    }

    private static boolean isSet(DateTime date) {
        return date != null && date.getYear() > 1;
    }
}
