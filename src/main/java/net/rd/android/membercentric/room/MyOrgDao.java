/*
 * Room DAO over the MyOrg rows, keyed by tenant code. Inserting a tenant code that is already
 * stored replaces its row, so insert also serves as an update.
 */
package net.rd.android.membercentric.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * The organizations this user has signed in to, one row per tenant code.
 */
@Dao
public interface MyOrgDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<MyOrg> myOrg);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MyOrg myOrg);

    @Delete
    void delete(MyOrg myOrg);

    @Query("SELECT * FROM MyOrg ORDER BY tenantCode")
    List<MyOrg> getAll();

    /**
     * Returns null when no row has that tenant code.
     */
    @Query("SELECT * FROM MyOrg WHERE tenantCode = (:tenantCode)")
    MyOrg get(String tenantCode);
}
