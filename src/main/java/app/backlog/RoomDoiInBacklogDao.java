/*
 * Stores and reads rows of the doi_in_backlog table, identified by message_id. Inserts replace any
 * row they clash with, and deletes match on message_id alone; each batch runs in one transaction
 * on the shared database. getAll maps every row into a DoiInBacklogEntity, then closes the cursor
 * and releases the pooled query. Every method first asserts that it runs outside a suspending
 * transaction.
 */
package app.backlog;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.persistence.DoiInBacklogEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDoiInBacklogDao implements DoiInBacklogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DoiInBacklogEntity> __insertionAdapterOfDoiInBacklogEntity;

  private final EntityDeletionOrUpdateAdapter<DoiInBacklogEntity> __deletionAdapterOfDoiInBacklogEntity;

  public RoomDoiInBacklogDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDoiInBacklogEntity = new EntityInsertionAdapter<DoiInBacklogEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns a uniqueness clash into removing the old row and storing the new one,
        // instead of throwing. Unlike the insert of the other backlogs, message_id is bound
        // exactly as given, with no nullif mapping of 0.
        return "INSERT OR REPLACE INTO `doi_in_backlog` (`message_id`,`service_id`,`data`,`timestamp`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DoiInBacklogEntity value) {
        stmt.bindLong(1, value.getMessageId());
        stmt.bindLong(2, value.getServiceId());
        // data may be null and is then stored as SQL NULL. service_id and timestamp are primitives
        // and are always bound.
        if (value.getData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getData());
        }
        stmt.bindLong(4, value.getTimestamp());
      }
    };
    this.__deletionAdapterOfDoiInBacklogEntity = new EntityDeletionOrUpdateAdapter<DoiInBacklogEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletion looks only at message_id, so an entity that carries just the right message id
        // is enough to remove its row.
        return "DELETE FROM `doi_in_backlog` WHERE `message_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DoiInBacklogEntity value) {
        stmt.bindLong(1, value.getMessageId());
      }
    };
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public List<DoiInBacklogEntity> getAll() {
    // There is no ORDER BY, so rows return in whatever order SQLite produces and callers cannot
    // rely on any particular sequence.
    final String _sql = "SELECT * FROM doi_in_backlog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A column missing from the table makes this name lookup throw instead of misreading data.
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfServiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_id");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // The list is presized to the row count, because each row maps to exactly one entity.
      final List<DoiInBacklogEntity> _result = new ArrayList<DoiInBacklogEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpMessageId;
        _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
        final int _tmpServiceId;
        _tmpServiceId = _cursor.getInt(_cursorIndexOfServiceId);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(new DoiInBacklogEntity(_tmpMessageId,_tmpServiceId,_tmpData,_tmpTimestamp));
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed in finally, even if mapping fails.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(DoiInBacklogEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDoiInBacklogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(DoiInBacklogEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDoiInBacklogEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
