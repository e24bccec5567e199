/*
 * Stores and loads MyOrg rows through a Room database. It uses one prepared-statement adapter for
 * insert-or-replace and one for deletes keyed on tenantCode. Every write method opens its own
 * transaction around the adapter call, so a failure leaves the table as it was. The read methods
 * bind their arguments and map each row's columns back into a MyOrg through its constructor. They
 * then set hasShownWidgetOnboarding separately, since the constructor does not take it, and
 * booleans travel as 1 and 0 between the entity and the table.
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

public final class MyOrgDao_Impl implements MyOrgDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MyOrg> __insertionAdapterOfMyOrg;

  private final EntityDeletionOrUpdateAdapter<MyOrg> __deletionAdapterOfMyOrg;

  public MyOrgDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Replace rewrites the whole row. Inserting a freshly built MyOrg for a tenant already stored
    // also rewrites hasShownWidgetOnboarding, setting it back to false unless the caller copied
    // the stored value first.
    this.__insertionAdapterOfMyOrg = new EntityInsertionAdapter<MyOrg>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `MyOrg` (`tenantCode`,`shortName`,`longName`,`brandedName`,`logoUrl`,`mainColor`,`hlColor`,`hasShownWidgetOnboarding`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyOrg value) {
        // A null key is bound as SQL NULL rather than passed to bindString.
        if (value.getTenantCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTenantCode());
        }
        if (value.getShortName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getShortName());
        }
        if (value.getLongName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLongName());
        }
        if (value.getBrandedName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBrandedName());
        }
        if (value.getLogoUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLogoUrl());
        }
        // Colour ints are widened to long. A negative int, such as the default main colour, is
        // stored negative and getInt returns the same int.
        stmt.bindLong(6, value.getMainColor());
        stmt.bindLong(7, value.getHlColor());
        final int _tmp;
        // True is stored as 1 and false as 0; reads treat any nonzero value as true.
        _tmp = value.isHasShownWidgetOnboarding() ? 1 : 0;
        stmt.bindLong(8, _tmp);
      }
    };
    this.__deletionAdapterOfMyOrg = new EntityDeletionOrUpdateAdapter<MyOrg>(__db) {
      @Override
      public String createQuery() {
        // Only tenantCode is matched, so the object's other fields do not affect which row is
        // removed. An unknown code removes nothing.
        return "DELETE FROM `MyOrg` WHERE `tenantCode` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyOrg value) {
        if (value.getTenantCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTenantCode());
        }
      }
    };
  }

  @Override
  public void insertAll(final List<MyOrg> myOrg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Orgs are inserted or replaced in list order within one transaction. A tenant code repeated
      // later in the list overwrites the earlier entry, and any exception rolls back the whole
      // list.
      __insertionAdapterOfMyOrg.insert(myOrg);
      __db.setTransactionSuccessful();
    } finally {
      // In finally so the transaction always ends; if setTransactionSuccessful above was not
      // reached, it rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final MyOrg myOrg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMyOrg.insert(myOrg);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MyOrg myOrg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMyOrg.handle(myOrg);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MyOrg> getAll() {
    // Returns every stored org sorted by tenant code; an empty table gives an empty list.
    final String _sql = "SELECT * FROM MyOrg ORDER BY tenantCode";
    // No arguments, so the pooled query has zero slots; it returns to the pool in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by column name once per query, so the loop does not depend on the
      // table's column order.
      final int _cursorIndexOfTenantCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tenantCode");
      final int _cursorIndexOfShortName = CursorUtil.getColumnIndexOrThrow(_cursor, "shortName");
      final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
      final int _cursorIndexOfBrandedName = CursorUtil.getColumnIndexOrThrow(_cursor, "brandedName");
      final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
      final int _cursorIndexOfMainColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mainColor");
      final int _cursorIndexOfHlColor = CursorUtil.getColumnIndexOrThrow(_cursor, "hlColor");
      final int _cursorIndexOfHasShownWidgetOnboarding = CursorUtil.getColumnIndexOrThrow(_cursor, "hasShownWidgetOnboarding");
      final List<MyOrg> _result = new ArrayList<MyOrg>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MyOrg _item;
        final String _tmpTenantCode;
        _tmpTenantCode = _cursor.getString(_cursorIndexOfTenantCode);
        final String _tmpShortName;
        _tmpShortName = _cursor.getString(_cursorIndexOfShortName);
        final String _tmpLongName;
        _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
        final String _tmpBrandedName;
        _tmpBrandedName = _cursor.getString(_cursorIndexOfBrandedName);
        final String _tmpLogoUrl;
        _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
        final int _tmpMainColor;
        _tmpMainColor = _cursor.getInt(_cursorIndexOfMainColor);
        final int _tmpHlColor;
        _tmpHlColor = _cursor.getInt(_cursorIndexOfHlColor);
        _item = new MyOrg(_tmpTenantCode,_tmpShortName,_tmpLongName,_tmpBrandedName,_tmpLogoUrl,_tmpMainColor,_tmpHlColor);
        // The constructor covers every column except the onboarding flag, which is read as an int
        // and converted here.
        final boolean _tmpHasShownWidgetOnboarding;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasShownWidgetOnboarding);
        // Any nonzero stored value reads as true; for example, 1 gives true and 0 gives false.
        _tmpHasShownWidgetOnboarding = _tmp != 0;
        _item.setHasShownWidgetOnboarding(_tmpHasShownWidgetOnboarding);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MyOrg get(final String tenantCode) {
    // Matches on the primary key, so at most one row can come back. A null code is bound as NULL,
    // which equals nothing, so the result is then null.
    final String _sql = "SELECT * FROM MyOrg WHERE tenantCode = (?)";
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
      final int _cursorIndexOfTenantCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tenantCode");
      final int _cursorIndexOfShortName = CursorUtil.getColumnIndexOrThrow(_cursor, "shortName");
      final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
      final int _cursorIndexOfBrandedName = CursorUtil.getColumnIndexOrThrow(_cursor, "brandedName");
      final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
      final int _cursorIndexOfMainColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mainColor");
      final int _cursorIndexOfHlColor = CursorUtil.getColumnIndexOrThrow(_cursor, "hlColor");
      final int _cursorIndexOfHasShownWidgetOnboarding = CursorUtil.getColumnIndexOrThrow(_cursor, "hasShownWidgetOnboarding");
      final MyOrg _result;
      // A tenant with no stored row gives null, so callers must check before use.
      if(_cursor.moveToFirst()) {
        final String _tmpTenantCode;
        _tmpTenantCode = _cursor.getString(_cursorIndexOfTenantCode);
        final String _tmpShortName;
        _tmpShortName = _cursor.getString(_cursorIndexOfShortName);
        final String _tmpLongName;
        _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
        final String _tmpBrandedName;
        _tmpBrandedName = _cursor.getString(_cursorIndexOfBrandedName);
        final String _tmpLogoUrl;
        _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
        final int _tmpMainColor;
        _tmpMainColor = _cursor.getInt(_cursorIndexOfMainColor);
        final int _tmpHlColor;
        _tmpHlColor = _cursor.getInt(_cursorIndexOfHlColor);
        _result = new MyOrg(_tmpTenantCode,_tmpShortName,_tmpLongName,_tmpBrandedName,_tmpLogoUrl,_tmpMainColor,_tmpHlColor);
        final boolean _tmpHasShownWidgetOnboarding;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasShownWidgetOnboarding);
        _tmpHasShownWidgetOnboarding = _tmp != 0;
        _result.setHasShownWidgetOnboarding(_tmpHasShownWidgetOnboarding);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to the pool whether mapping succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }
}
