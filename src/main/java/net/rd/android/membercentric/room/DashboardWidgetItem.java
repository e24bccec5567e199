package net.rd.android.membercentric.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One item of a tenant's home screen widget. itemType 1 is the inbox, whose badgeCount mirrors the
 * unread message count; extraData carries what an item needs to open, such as a feed URL.
 */
@Entity
public class DashboardWidgetItem {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String tenantCode;
    public int itemType;
    public String extraData;
    public int sortOrder;
    public int badgeCount;

    public DashboardWidgetItem(String tenantCode, int itemType, String extraData, int sortOrder, int badgeCount) {
        this.tenantCode = tenantCode;
        this.itemType = itemType;
        this.extraData = extraData;
        this.sortOrder = sortOrder;
        this.badgeCount = badgeCount;
    }
}
