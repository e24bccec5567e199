package net.rd.android.membercentric.model;

/**
 * A sponsor banner shown above some lists. The id is the ad id reported with impressions and
 * click-throughs.
 */
public class Sponsorship {
    private int id;
    private String imageUrl;
    private String clickUrl;

    public Sponsorship(int id, String imageUrl, String clickUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
    }

    public int getId() { return id; }

    public String getImageUrl() { return imageUrl; }

    public String getClickUrl() { return clickUrl; }
}
