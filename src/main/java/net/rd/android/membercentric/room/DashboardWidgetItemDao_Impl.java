/*
 * Maps DashboardWidgetItem objects to and from rows of the DashboardWidgetItem table, using the
 * Room database passed to the constructor. Writes go through two prepared-statement adapters built
 * once in the constructor. One inserts or replaces rows, and the other deletes rows matched by id
 * alone. Each write method wraps its adapter call in its own transaction, so a list is written or
 * deleted as a whole or not at all. The two read methods bind a tenant code, read each matching
 * row column by column into a new item, and copy the id in afterwards because the constructor does
 * not take it.
 */
package net.rd.android.membercentric.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class DashboardWidgetItemDao_Impl implements DashboardWidgetItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DashboardWidgetItem> __insertionAdapterOfDashboardWidgetItem;

  private final EntityDeletionOrUpdateAdapter<DashboardWidgetItem> __deletionAdapterOfDashboardWidgetItem;

  public DashboardWidgetItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE removes any row whose key already exists and writes the new values in its
    // place. For example, inserting an item with id 5 when row 5 exists overwrites that row
    // instead of failing.
    this.__insertionAdapterOfDashboardWidgetItem = new EntityInsertionAdapter<DashboardWidgetItem>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL. Unsaved items, whose id is still 0, then leave
        // the key for the database to pick instead of all landing on key 0.
        return "INSERT OR REPLACE INTO `DashboardWidgetItem` (`id`,`tenantCode`,`itemType`,`extraData`,`sortOrder`,`badgeCount`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DashboardWidgetItem value) {
        // Parameter positions 1 to 6 must follow the column order in the INSERT text; reordering
        // either side stores values in the wrong columns.
        stmt.bindLong(1, value.id);
        // A null tenant code is stored as SQL NULL, and the tenantCode = ? queries below can never
        // match such a row.
        if (value.tenantCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.tenantCode);
        }
        stmt.bindLong(3, value.itemType);
        if (value.extraData == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.extraData);
        }
        stmt.bindLong(5, value.sortOrder);
        stmt.bindLong(6, value.badgeCount);
      }
    };
    // Deletes match on id only, so the other fields of the passed item are ignored. An item whose
    // id is not in the table deletes nothing.
    this.__deletionAdapterOfDashboardWidgetItem = new EntityDeletionOrUpdateAdapter<DashboardWidgetItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DashboardWidgetItem` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DashboardWidgetItem value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(final List<DashboardWidgetItem> items) {
    // Room check that throws instead of running this blocking call inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the insert once per item inside the one transaction. If an item fails partway, the
      // earlier items are rolled back too, because setTransactionSuccessful below is never
      // reached.
      __insertionAdapterOfDashboardWidgetItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      // In finally so the transaction always ends; it commits only when marked successful,
      // otherwise it rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final DashboardWidgetItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDashboardWidgetItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<DashboardWidgetItem> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each item in turn by its id, all within this single transaction.
      __deletionAdapterOfDashboardWidgetItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DashboardWidgetItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDashboardWidgetItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DashboardWidgetItem> getItems(final String tenantCode) {
    // Rows come back ordered by sortOrder, with ties broken by itemType and then extraData. A null
    // tenantCode is bound as NULL, and tenantCode = NULL is never true in SQL, so the result is
    // then an empty list.
    final String _sql = "SELECT * FROM DashboardWidgetItem WHERE tenantCode = ? ORDER BY sortOrder, itemType, extraData";
    // Borrows a pooled query with one argument slot. It goes back to the pool through release() in
    // the finally block and must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (tenantCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tenantCode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTenantCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tenantCode");
      final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
      final int _cursorIndexOfExtraData = CursorUtil.getColumnIndexOrThrow(_cursor, "extraData");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "badgeCount");
      // The list is presized to the row count. No matching rows gives an empty list, never null.
      final List<DashboardWidgetItem> _result = new ArrayList<DashboardWidgetItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DashboardWidgetItem _item;
        final String _tmpTenantCode;
        _tmpTenantCode = _cursor.getString(_cursorIndexOfTenantCode);
        final int _tmpItemType;
        _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
        final String _tmpExtraData;
        _tmpExtraData = _cursor.getString(_cursorIndexOfExtraData);
        final int _tmpSortOrder;
        _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        final int _tmpBadgeCount;
        _tmpBadgeCount = _cursor.getInt(_cursorIndexOfBadgeCount);
        _item = new DashboardWidgetItem(_tmpTenantCode,_tmpItemType,_tmpExtraData,_tmpSortOrder,_tmpBadgeCount);
        // The constructor takes no id, so the stored key is copied in after construction. Without
        // this step the item would not carry its row key, which delete relies on.
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released whether mapping succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DashboardWidgetItem getItem(final String tenantCode, final int itemType) {
    // No ORDER BY here. If several rows share this tenant and item type, moveToFirst below takes
    // one of them in no set order.
    final String _sql = "SELECT * FROM DashboardWidgetItem WHERE tenantCode = ? AND itemType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (tenantCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tenantCode);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTenantCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tenantCode");
      final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
      final int _cursorIndexOfExtraData = CursorUtil.getColumnIndexOrThrow(_cursor, "extraData");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfBadgeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "badgeCount");
      final DashboardWidgetItem _result;
      // No matching row gives null instead of an exception.
      if(_cursor.moveToFirst()) {
        final String _tmpTenantCode;
        _tmpTenantCode = _cursor.getString(_cursorIndexOfTenantCode);
        final int _tmpItemType;
        _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
        final String _tmpExtraData;
        _tmpExtraData = _cursor.getString(_cursorIndexOfExtraData);
        final int _tmpSortOrder;
        _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        final int _tmpBadgeCount;
        _tmpBadgeCount = _cursor.getInt(_cursorIndexOfBadgeCount);
        _result = new DashboardWidgetItem(_tmpTenantCode,_tmpItemType,_tmpExtraData,_tmpSortOrder,_tmpBadgeCount);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.id = _tmpId;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
