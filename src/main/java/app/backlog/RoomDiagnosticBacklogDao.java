/*
 * Persists diagnostic backlog rows in the diagnostic_backlog table through Room and reads them
 * back. The constructor prepares three reusable statements: one inserts, one deletes by id and one
 * empties the table. The write methods run these inside a transaction on the shared database.
 * Reads borrow a pooled query and map each cursor row to a DiagnosticBacklogEntity, then close the
 * cursor and release the query even when mapping throws. Each method first asserts that it is not
 * inside a suspending transaction, so these blocking calls fail fast if they are made from one.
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

import app.persistence.DiagnosticBacklogEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDiagnosticBacklogDao implements DiagnosticBacklogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DiagnosticBacklogEntity> __insertionAdapterOfDiagnosticBacklogEntity;

  private final EntityDeletionOrUpdateAdapter<DiagnosticBacklogEntity> __deletionAdapterOfDiagnosticBacklogEntity;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public RoomDiagnosticBacklogDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDiagnosticBacklogEntity = new EntityInsertionAdapter<DiagnosticBacklogEntity>(__db) {
      @Override
      public String createQuery() {
        // When the entity's id is 0, nullif sends NULL instead of 0, so a new entity does not
        // insert a literal key of 0. With OR ABORT, a constraint clash makes the statement throw
        // instead of overwriting the row.
        return "INSERT OR ABORT INTO `diagnostic_backlog` (`id`,`jwt`,`time`,`values`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DiagnosticBacklogEntity value) {
        stmt.bindLong(1, value.getId());
        // Nullable strings go through bindNull, because the statement's bindString does not accept
        // null. The time column is a primitive and is always bound.
        if (value.getJwt() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJwt());
        }
        stmt.bindLong(3, value.getTime());
        if (value.getValues() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getValues());
        }
      }
    };
    this.__deletionAdapterOfDiagnosticBacklogEntity = new EntityDeletionOrUpdateAdapter<DiagnosticBacklogEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so the other fields of a passed entity play no part. An id with no
        // matching row simply deletes nothing.
        return "DELETE FROM `diagnostic_backlog` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DiagnosticBacklogEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM diagnostic_backlog";
        return _query;
      }
    };
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public void insert(DiagnosticBacklogEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDiagnosticBacklogEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DiagnosticBacklogEntity> getOldest(int limit) {
    // Rows come back smallest id first, at most limit of them. For example, with limit 50 and 3
    // rows stored, all 3 are returned. SQLite treats a negative LIMIT as no cap.
    final String _sql = "SELECT * from diagnostic_backlog ORDER BY id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so a table missing one of them throws here instead of
      // reading the wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfValues = CursorUtil.getColumnIndexOrThrow(_cursor, "values");
      // The list is presized to the cursor's row count, because every row becomes exactly one
      // entity.
      final List<DiagnosticBacklogEntity> _result = new ArrayList<DiagnosticBacklogEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpJwt;
        if (_cursor.isNull(_cursorIndexOfJwt)) {
          _tmpJwt = null;
        } else {
          _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
        }
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final String _tmpValues;
        if (_cursor.isNull(_cursorIndexOfValues)) {
          _tmpValues = null;
        } else {
          _tmpValues = _cursor.getString(_cursorIndexOfValues);
        }
        _result.add(new DiagnosticBacklogEntity(_tmpId,_tmpJwt,_tmpTime,_tmpValues));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in finally keeps both from leaking when
      // a read or mapping step throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(DiagnosticBacklogEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDiagnosticBacklogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The compiled statement is acquired before the transaction and released only after
    // endTransaction, so the next clear call can reuse it.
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
    final String _sql = "SELECT COUNT(1) FROM diagnostic_backlog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An empty cursor yields 0, although a COUNT without GROUP BY always returns exactly one
      // row.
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
