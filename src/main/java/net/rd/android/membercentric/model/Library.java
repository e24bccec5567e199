package net.rd.android.membercentric.model;

/**
 * A document library the user can view. communityKey and communityName are "" for a library that
 * belongs to no community.
 */
public class Library {
    private String libraryKey;
    private String libraryName;
    private String libraryDescription;
    private String communityKey;
    private String communityName;
    /** An int, because callers pass it on as the "Entries" intent extra. */
    private int entryCount;

    public Library(String libraryKey, String libraryName, String libraryDescription, String libraryUrl,
                   String communityKey, String communityName, int entryCount, boolean canPost, boolean canView) {
        this.libraryKey = libraryKey;
        this.libraryName = libraryName;
        this.libraryDescription = libraryDescription;
        this.communityKey = communityKey;
        this.communityName = communityName;
        this.entryCount = entryCount;
    }

    public String getLibraryKey() { return libraryKey; }

    public String getLibraryName() { return libraryName; }

    public String getLibraryDescription() { return libraryDescription; }

    public String getCommunityKey() { return communityKey; }

    public String getCommunityName() { return communityName; }

    public int getEntryCount() { return entryCount; }
}
