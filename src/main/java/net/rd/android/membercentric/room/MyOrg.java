/*
 * Holds one organisation's settings as a row of the MyOrg table, keyed by its tenant code, which
 * is declared non-null and starts as an empty string. The constructor sets the names, the logo URL
 * and two colour ints. hasShownWidgetOnboarding is left out of the constructor and starts false,
 * so readers must set it afterwards through its setter.
 */
package net.rd.android.membercentric.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.jetbrains.annotations.NotNull;

@Entity
public class MyOrg {
    @PrimaryKey
    @NotNull
    private String tenantCode = "";

    private String shortName, longName, brandedName, logoUrl;
    /**
     * Stored as an int. With the top bit set, this default is negative in Java, and it is written
     * and read back unchanged.
     */
    private int mainColor = 0xff909090;
    private int hlColor = 0xff0f68b3;

    private boolean hasShownWidgetOnboarding = false;

    public MyOrg(@NotNull String tenantCode, String shortName, String longName, String brandedName, String logoUrl, int mainColor, int hlColor) {
        this.tenantCode = tenantCode;
        this.shortName = shortName;
        this.longName = longName;
        this.brandedName = brandedName;
        this.logoUrl = logoUrl;
        this.mainColor = mainColor;
        this.hlColor = hlColor;
    }

    @NotNull
    public String getTenantCode() { return tenantCode; }
    public void setTenantCode(@NotNull String tenantCode) { this.tenantCode = tenantCode; }

    public String getShortName() { return shortName; }
    public void setShortName(String shortName) { this.shortName = shortName; }

    public String getLongName() { return longName; }
    public void setLongName(String longName) { this.longName = longName; }

    public String getBrandedName() { return brandedName; }
    public void setBrandedName(String brandedName) { this.brandedName = brandedName; }

    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }

    public int getMainColor() { return mainColor; }
    public void setMainColor(int mainColor) { this.mainColor = mainColor; }

    public int getHlColor() { return hlColor; }
    public void setHlColor(int hlColor) { this.hlColor = hlColor; }

    public boolean isHasShownWidgetOnboarding() { return hasShownWidgetOnboarding; }
    public void setHasShownWidgetOnboarding(boolean hasShownWidgetOnboarding) { this.hasShownWidgetOnboarding = hasShownWidgetOnboarding; }

    @Override
    public String toString() {
        // Null names print as "null". For example, shortName "ABC", longName "Alpha" and a null
        // brandedName give "abc | alpha | null".
        return (shortName + " | " + longName + " | " + brandedName).toLowerCase();
    }
}
