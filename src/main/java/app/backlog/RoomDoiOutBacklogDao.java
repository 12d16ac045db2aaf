/*
 * Manages the doi_out_backlog table, where each row carries a service, data, a timestamp and a
 * counter. Insert, delete, update and clear each run in their own transaction, using statements
 * prepared once in the constructor and reused afterwards. getNextBatch and getAll map cursor rows
 * into DoiOutBacklogEntity, and count reports the number of rows. getNextBatch returns rows with
 * the smallest counter first. So a caller that raises a row's counter through update pushes that
 * row behind rows with lower counters on the next batch.
 */
package app.backlog;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.persistence.DoiOutBacklogEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDoiOutBacklogDao implements DoiOutBacklogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DoiOutBacklogEntity> __insertionAdapterOfDoiOutBacklogEntity;

  private final EntityDeletionOrUpdateAdapter<DoiOutBacklogEntity> __deletionAdapterOfDoiOutBacklogEntity;

  private final EntityDeletionOrUpdateAdapter<DoiOutBacklogEntity> __updateAdapterOfDoiOutBacklogEntity;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public RoomDoiOutBacklogDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDoiOutBacklogEntity = new EntityInsertionAdapter<DoiOutBacklogEntity>(__db) {
      @Override
      public String createQuery() {
        // When the id is 0, nullif sends NULL instead of 0, so a new entity does not store a
        // literal key of 0. OR ABORT makes a constraint clash throw instead of replacing the
        // stored row.
        return "INSERT OR ABORT INTO `doi_out_backlog` (`id`,`service`,`data`,`timestamp`,`counter`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DoiOutBacklogEntity value) {
        stmt.bindLong(1, value.getId());
        // service and data are nullable and are bound as SQL NULL when absent. timestamp and
        // counter are primitives and are always bound.
        if (value.getService() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getService());
        }
        if (value.getData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getData());
        }
        stmt.bindLong(4, value.getTimestamp());
        stmt.bindLong(5, value.getCounter());
      }
    };
    this.__deletionAdapterOfDoiOutBacklogEntity = new EntityDeletionOrUpdateAdapter<DoiOutBacklogEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id decides which row goes, so the entity's other fields may be stale without
        // any effect.
        return "DELETE FROM `doi_out_backlog` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DoiOutBacklogEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfDoiOutBacklogEntity = new EntityDeletionOrUpdateAdapter<DoiOutBacklogEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column, including id, is set from the entity, and the row is matched on that same
        // id. So an entity whose id has no row updates nothing, and this statement never changes a
        // row's id. OR ABORT throws on a constraint failure.
        return "UPDATE OR ABORT `doi_out_backlog` SET `id` = ?,`service` = ?,`data` = ?,`timestamp` = ?,`counter` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DoiOutBacklogEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getService() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getService());
        }
        if (value.getData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getData());
        }
        stmt.bindLong(4, value.getTimestamp());
        stmt.bindLong(5, value.getCounter());
        // The sixth parameter feeds the WHERE clause. It repeats the first so the row is found by
        // the id it already has.
        stmt.bindLong(6, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM doi_out_backlog";
        return _query;
      }
    };
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public void insert(DoiOutBacklogEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDoiOutBacklogEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DoiOutBacklogEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDoiOutBacklogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(DoiOutBacklogEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDoiOutBacklogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DoiOutBacklogEntity> getNextBatch(int batchSize) {
    // Sorting is by counter, then timestamp, then id. ASC is written only on id, but ascending is
    // SQLite's default, so all three sort ascending. For example, with row A (counter 1, timestamp
    // 100) and row B (counter 0, timestamp 500), B comes first because a lower counter outranks an
    // earlier timestamp. Rows tied on both fall back to the smaller id. At most batchSize rows are
    // returned.
    final String _sql = "SELECT * FROM doi_out_backlog ORDER BY counter, timestamp, id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, batchSize);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A column missing from the table makes this name lookup throw instead of mapping wrong
      // data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfService = CursorUtil.getColumnIndexOrThrow(_cursor, "service");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "counter");
      // The list is presized to the cursor's row count, one entity per row.
      final List<DoiOutBacklogEntity> _result = new ArrayList<DoiOutBacklogEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpService;
        if (_cursor.isNull(_cursorIndexOfService)) {
          _tmpService = null;
        } else {
          _tmpService = _cursor.getString(_cursorIndexOfService);
        }
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpCounter;
        // counter is read back as an int, matching the entity's constructor parameter.
        _tmpCounter = _cursor.getInt(_cursorIndexOfCounter);
        _result.add(new DoiOutBacklogEntity(_tmpId,_tmpService,_tmpData,_tmpTimestamp,_tmpCounter));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DoiOutBacklogEntity> getAll() {
    // getAll has no ORDER BY, so unlike getNextBatch it returns rows in no defined order.
    final String _sql = "SELECT * FROM doi_out_backlog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfService = CursorUtil.getColumnIndexOrThrow(_cursor, "service");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "counter");
      final List<DoiOutBacklogEntity> _result = new ArrayList<DoiOutBacklogEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpService;
        if (_cursor.isNull(_cursorIndexOfService)) {
          _tmpService = null;
        } else {
          _tmpService = _cursor.getString(_cursorIndexOfService);
        }
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpCounter;
        _tmpCounter = _cursor.getInt(_cursorIndexOfCounter);
        _result.add(new DoiOutBacklogEntity(_tmpId,_tmpService,_tmpData,_tmpTimestamp,_tmpCounter));
      }
      return _result;
    } finally {
      // The cursor and the query are freed in finally, whether or not mapping succeeds.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The shared compiled statement is taken before the transaction and handed back after
    // endTransaction, so later clear calls reuse it.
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
  public int count() {
    final String _sql = "SELECT COUNT(1) FROM doi_out_backlog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An empty cursor yields 0, although COUNT without GROUP BY always returns exactly one row.
      if(_cursor.moveToFirst()) {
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
