package net.rd.android.membercentric.model;

/**
 * A contact: a community member, one of the user's contacts or a directory result. displayName
 * is null for contacts and directory results, and the lists then show first and last name.
 * CommunityMembersFragment also uses a placeholder person whose id is its LOAD_MORE marker.
 */
public class Person {
    /** The contact key. */
    private String id;
    private String firstName;
    private String lastName;
    private String displayName;
    private String photoUrl;
    private boolean isCompany;

    public Person(String id, String firstName, String lastName, String displayName, String photoUrl, String workOrganization, boolean isCompany) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.isCompany = isCompany;
    }

    /** The contact key. */
    public String getId() { return id; }

    public String getFirstName() { return firstName; }

    public String getLastName() { return lastName; }

    public String getDisplayName() { return displayName; }

    public String getPhotoUrl() { return photoUrl; }

    public boolean isCompany() { return isCompany; }

    @Override
    public String toString() {
        // The search text in lower case. Null names print as "null". For example, "Ann", "Lee"
        // and no display name give "ann | lee | null".
        return (firstName + " | " + lastName + " | " + displayName).toLowerCase();
    }
}
