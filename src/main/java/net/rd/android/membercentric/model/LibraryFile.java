package net.rd.android.membercentric.model;

/**
 * A file attached to a library document.
 */
public class LibraryFile {
    private String fileName;
    private String downloadUrl;
    private String iconUrl;

    public LibraryFile(String documentAttachmentKey, String documentKey, String contributorKey, String fileName,
                       String fileExtension, long fileSizeInBytes, String downloadUrl, String iconUrl) {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.iconUrl = iconUrl;
    }

    public String getFileName() { return fileName; }

    public String getDownloadUrl() { return downloadUrl; }

    /** The URL of the file type's icon. */
    public String getIconUrl() { return iconUrl; }
}
