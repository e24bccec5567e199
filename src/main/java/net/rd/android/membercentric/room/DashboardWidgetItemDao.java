package net.rd.android.membercentric.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * The items the home screen widget shows for each tenant.
 */
@Dao
public interface DashboardWidgetItemDao {
    /**
     * With REPLACE, an item whose id already exists overwrites that row. An item left at id 0
     * counts as unset and gets a fresh id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<DashboardWidgetItem> items);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DashboardWidgetItem item);

    @Delete
    void delete(List<DashboardWidgetItem> items);

    @Delete
    void delete(DashboardWidgetItem item);

    /**
     * Rows that share a sortOrder fall back to itemType and then extraData, so the order stays the
     * same from one read to the next.
     */
    @Query("SELECT * FROM DashboardWidgetItem WHERE tenantCode = :tenantCode ORDER BY sortOrder, itemType, extraData")
    List<DashboardWidgetItem> getItems(String tenantCode);

    /**
     * Returns null when nothing matches. If several rows share the type, only the first row read
     * comes back.
     */
    @Query("SELECT * FROM DashboardWidgetItem WHERE tenantCode = :tenantCode AND itemType = :itemType")
    DashboardWidgetItem getItem(String tenantCode, int itemType);
}
