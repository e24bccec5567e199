/*
 * Opens the SQLite file behind UserDataDb through a RoomOpenHelper delegate. The delegate creates,
 * drops and checks the MyOrg and DashboardWidgetItem tables and passes lifecycle events on to any
 * registered callbacks. The invalidation tracker watches both tables, so observers hear of writes
 * to either. clearAllTables empties both tables in one transaction. Each DAO getter builds its
 * implementation once and then shares it.
 */
package net.rd.android.membercentric.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Opens UserDataDb with the MyOrg and DashboardWidgetItem tables, in the form Room's compiler
 * generates, and hands out the DAO implementations.
 */
public final class UserDataDb_Impl extends UserDataDb {
  /**
   * volatile lets the unlocked null check in myOrgDao see a fully built instance published by
   * another thread.
   */
  private volatile MyOrgDao _myOrgDao;

  private volatile DashboardWidgetItemDao _dashboardWidgetItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed here is the schema version and must match the version in the @Database
    // annotation, or Room looks for a migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and NOT NULL flags here must agree exactly with the columns listed
        // in onValidateSchema, or every open fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MyOrg` (`tenantCode` TEXT NOT NULL, `shortName` TEXT, `longName` TEXT, `brandedName` TEXT, `logoUrl` TEXT, `mainColor` INTEGER NOT NULL, `hlColor` INTEGER NOT NULL, `hasShownWidgetOnboarding` INTEGER NOT NULL, PRIMARY KEY(`tenantCode`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DashboardWidgetItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tenantCode` TEXT, `itemType` INTEGER NOT NULL, `extraData` TEXT, `sortOrder` INTEGER NOT NULL, `badgeCount` INTEGER NOT NULL)");
        // The master table holds a single row, id 42, whose hash Room compares on open against the
        // identity hash passed to RoomOpenHelper below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b1f4c5d0a7e34c2e9e1d3a6f8c0b2d41')");
      }

      // Runs on destructive migration. It removes both tables and then tells each callback, in
      // list order, that data was dropped.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `MyOrg`");
        _db.execSQL("DROP TABLE IF EXISTS `DashboardWidgetItem`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the invalidation tracker starts, so the tracker and the
        // callbacks after it work on this open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Clears any full-text-search sync triggers before a migration runs. Neither table here is a
      // full-text table.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Reads each table's real layout from SQLite and compares it with the expected one, checking
      // MyOrg first. The first mismatch stops the check and returns a message that shows both
      // layouts.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsMyOrg = new HashMap<String, TableInfo.Column>(8);
        // Arguments are name, SQL type, NOT NULL, position in the primary key (1 for the first key
        // column, 0 for none) and default value.
        _columnsMyOrg.put("tenantCode", new TableInfo.Column("tenantCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyOrg.put("shortName", new TableInfo.Column("shortName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyOrg.put("longName", new TableInfo.Column("longName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyOrg.put("brandedName", new TableInfo.Column("brandedName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyOrg.put("logoUrl", new TableInfo.Column("logoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyOrg.put("mainColor", new TableInfo.Column("mainColor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyOrg.put("hlColor", new TableInfo.Column("hlColor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyOrg.put("hasShownWidgetOnboarding", new TableInfo.Column("hasShownWidgetOnboarding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMyOrg = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMyOrg = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMyOrg = new TableInfo("MyOrg", _columnsMyOrg, _foreignKeysMyOrg, _indicesMyOrg);
        final TableInfo _existingMyOrg = TableInfo.read(_db, "MyOrg");
        // TableInfo equality compares columns, foreign keys and indices, so an extra column or
        // index also fails the check.
        if (! _infoMyOrg.equals(_existingMyOrg)) {
          return new RoomOpenHelper.ValidationResult(false, "MyOrg(net.rd.android.membercentric.room.MyOrg).\n"
                  + " Expected:\n" + _infoMyOrg + "\n"
                  + " Found:\n" + _existingMyOrg);
        }
        final HashMap<String, TableInfo.Column> _columnsDashboardWidgetItem = new HashMap<String, TableInfo.Column>(6);
        _columnsDashboardWidgetItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardWidgetItem.put("tenantCode", new TableInfo.Column("tenantCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardWidgetItem.put("itemType", new TableInfo.Column("itemType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardWidgetItem.put("extraData", new TableInfo.Column("extraData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardWidgetItem.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardWidgetItem.put("badgeCount", new TableInfo.Column("badgeCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDashboardWidgetItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDashboardWidgetItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDashboardWidgetItem = new TableInfo("DashboardWidgetItem", _columnsDashboardWidgetItem, _foreignKeysDashboardWidgetItem, _indicesDashboardWidgetItem);
        final TableInfo _existingDashboardWidgetItem = TableInfo.read(_db, "DashboardWidgetItem");
        if (! _infoDashboardWidgetItem.equals(_existingDashboardWidgetItem)) {
          return new RoomOpenHelper.ValidationResult(false, "DashboardWidgetItem(net.rd.android.membercentric.room.DashboardWidgetItem).\n"
                  + " Expected:\n" + _infoDashboardWidgetItem + "\n"
                  + " Found:\n" + _existingDashboardWidgetItem);
        }
        // The check passes only when both tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b1f4c5d0a7e34c2e9e1d3a6f8c0b2d41", "5c0e9a7d3b2f41e8a6d4c1b09f7e3a25");
    // The helper opens the file named in the Room configuration and routes create, upgrade and
    // open events through the RoomOpenHelper callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Both table names are registered so writes through either DAO notify observers. No shadow
   * tables or views need mapping.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, java.util.Set<String>> _viewTables = new HashMap<String, java.util.Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MyOrg","DashboardWidgetItem");
  }

  /**
   * Must not run on the main thread. Both DELETEs share one transaction, so the two tables are
   * cleared together or not at all.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MyOrg`");
      _db.execSQL("DELETE FROM `DashboardWidgetItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint flushes the write-ahead log. VACUUM is attempted only when no outer
      // transaction is still open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the common path reads the volatile field without locking, and only the
   * first callers synchronize to create the single instance.
   */
  @Override
  public MyOrgDao myOrgDao() {
    if (_myOrgDao != null) {
      return _myOrgDao;
    } else {
      synchronized(this) {
        if(_myOrgDao == null) {
          _myOrgDao = new MyOrgDao_Impl(this);
        }
        return _myOrgDao;
      }
    }
  }

  /**
   * Same pattern as myOrgDao, with its own field, so the two DAOs are created independently but
   * share the lock on this database object.
   */
  @Override
  public DashboardWidgetItemDao dashboardWidgetItemDao() {
    if (_dashboardWidgetItemDao != null) {
      return _dashboardWidgetItemDao;
    } else {
      synchronized(this) {
        if(_dashboardWidgetItemDao == null) {
          _dashboardWidgetItemDao = new DashboardWidgetItemDao_Impl(this);
        }
        return _dashboardWidgetItemDao;
      }
    }
  }
}
