package net.rd.android.membercentric.model;

/**
 * One row of the navigation drawer, or one entry of an organization's catalog menu.
 * <p>
 * The id is either a feature id of the form {@code torino://current-tenant/<feature>} or one of
 * the special ids MainActivity uses ({@code "_HEADER"}, {@code "_COMMUNITIES_HEADER"},
 * {@code "custom_<i>"}, {@code "my-org-selected"}, {@code "my-org-unselected"},
 * {@code "my-org-add"}, {@code "dashboard-widget"}, {@code "org-shortcut"}).
 */
public class MainMenuItem {
    private String id;
    private String label;
    /**
     * Extra payload for the row: null, a {@link Feed}, a MyOrg, an Integer, or a String of
     * announcement type keys from the tenant catalog. Readers cast it to the type they expect.
     */
    private Object data;
    /** Drawable resource id, or 0 for no icon. */
    private int iconResource;

    public MainMenuItem(String id, String label, int iconResource) {
        this(id, label, null, iconResource);
    }

    public MainMenuItem(String id, String label, Object data, int iconResource) {
        this.id = id;
        this.label = label;
        this.data = data;
        this.iconResource = iconResource;
    }

    public String getId() { return id; }

    public String getLabel() { return label; }

    public Object getData() { return data; }

    public int getIconResource() { return iconResource; }
}
