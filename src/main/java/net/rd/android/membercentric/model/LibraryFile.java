package net.rd.android.membercentric.model;

/**
 * A file attached to a library document.
 */
public class LibraryFile {
    private String documentAttachmentKey;
    private String documentKey;
    private String contributorKey;
    private String fileName;
    private String fileExtension;
    private long fileSizeInBytes;
    private String downloadUrl;
    private String iconUrl;

    public LibraryFile(String documentAttachmentKey, String documentKey, String contributorKey, String fileName,
                       String fileExtension, long fileSizeInBytes, String downloadUrl, String iconUrl) {
        this.documentAttachmentKey = documentAttachmentKey;
        this.documentKey = documentKey;
        this.contributorKey = contributorKey;
        this.fileName = fileName;
        this.fileExtension = fileExtension;
        this.fileSizeInBytes = fileSizeInBytes;
        this.downloadUrl = downloadUrl;
        this.iconUrl = iconUrl;
    }

    public String getFileName() { return fileName; }

    public String getDownloadUrl() { return downloadUrl; }

    /** The URL of the file type's icon. */
    public String getIconUrl() { return iconUrl; }
}
