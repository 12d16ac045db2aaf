/*
 * Reads and removes GPS locations in the location_backlog table through Room. getOldest returns
 * rows oldest first for BacklogManagerImpl to hand on, delete removes them by timestamp, and clear
 * empties the table, each write in its own transaction. Rows become GpsLocationModel from ten
 * columns, device-id through mileage. All calls block and throw when run inside a suspending Room
 * transaction.
 */
package app.backlog;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model2.GpsLocationModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomLocationBacklogDao implements LocationBacklogDao {
  private final RoomDatabase __db;

  private final EntityDeletionOrUpdateAdapter<GpsLocationModel> __deletionAdapterOfGpsLocationModel;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public RoomLocationBacklogDao(RoomDatabase __db) {
    this.__db = __db;
    this.__deletionAdapterOfGpsLocationModel = new EntityDeletionOrUpdateAdapter<GpsLocationModel>(__db) {
      @Override
      public String createQuery() {
        // The timestamp serves as the key: every row with that timestamp goes, including rows not
        // in the passed batch, and no other field of the location is compared.
        return "DELETE FROM `location_backlog` WHERE `timestamp` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GpsLocationModel value) {
        stmt.bindLong(1, value.getTimestamp());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM location_backlog";
        return _query;
      }
    };
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public void delete(GpsLocationModel... locations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletes of one call commit together, and a failure rolls back the whole batch.
      __deletionAdapterOfGpsLocationModel.handleMultiple(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after it, even on failure, so the shared
    // statement is returned.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<GpsLocationModel> getOldest(int amount) {
    // Example: timestamps 40, 10 and 30 with amount 2 give the rows at 10 and 30; rows with equal
    // timestamps come back in no set order.
    final String _sql = "SELECT * from location_backlog ORDER BY timestamp ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQLite treats a negative amount as no limit, so every row comes back; 0 gives an empty list.
    _statement.bindLong(_argIndex, amount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column name contains a hyphen and must match the table exactly; a missing column
      // throws.
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device-id");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "mileage");
      final List<GpsLocationModel> _result = new ArrayList<GpsLocationModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final float _tmpOrientation;
        _tmpOrientation = _cursor.getFloat(_cursorIndexOfOrientation);
        final double _tmpHeight;
        _tmpHeight = _cursor.getDouble(_cursorIndexOfHeight);
        final int _tmpSatellites;
        _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpInfo;
        _tmpInfo = _cursor.getInt(_cursorIndexOfInfo);
        final double _tmpMileage;
        _tmpMileage = _cursor.getDouble(_cursorIndexOfMileage);
        // Values are passed by position, in the order of the constructor's parameters.
        _result.add(new GpsLocationModel(_tmpDeviceId,_tmpLatitude,_tmpLongitude,_tmpSpeed,_tmpOrientation,_tmpHeight,_tmpSatellites,_tmpTimestamp,_tmpInfo,_tmpMileage));
      }
      return _result;
    } finally {
      // Released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(1) FROM location_backlog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // With no row the count falls back to 0.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
