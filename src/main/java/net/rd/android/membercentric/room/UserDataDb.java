package net.rd.android.membercentric.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The app's local database. UserDataDb_Impl is written in Room's generated style beside the
 * committed DAO implementations.
 */
@Database(entities = {MyOrg.class, DashboardWidgetItem.class}, version = 1, exportSchema = false)
public abstract class UserDataDb extends RoomDatabase {
    public abstract MyOrgDao myOrgDao();

    public abstract DashboardWidgetItemDao dashboardWidgetItemDao();
}
