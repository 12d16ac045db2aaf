/*
 * Keeps gateway packets in the gateway_backlog table through Room, one row per packet with id,
 * timestamp, valid_until and data. Each write (insert, delete by id, clear) runs in its own
 * transaction, so a batch is stored or removed as a whole. Reads map cursor rows back to
 * GatewayPacketModel, newest first. The statements for the three writes are built once here and
 * reused. All calls block, and assertNotSuspendingTransaction makes a call from inside a
 * suspending Room transaction throw.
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

import app.model2.GatewayPacketModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomGatewayBacklogDao implements GatewayBacklogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GatewayPacketModel> __insertionAdapterOfGatewayPacketModel;

  private final EntityDeletionOrUpdateAdapter<GatewayPacketModel> __deletionAdapterOfGatewayPacketModel;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public RoomGatewayBacklogDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGatewayPacketModel = new EntityInsertionAdapter<GatewayPacketModel>(__db) {
      @Override
      public String createQuery() {
        // nullif stores a messageId of 0 as NULL instead of 0; OR ABORT makes a key clash throw
        // and undo the statement.
        return "INSERT OR ABORT INTO `gateway_backlog` (`id`,`timestamp`,`valid_until`,`data`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GatewayPacketModel value) {
        stmt.bindLong(1, value.getMessageId());
        stmt.bindLong(2, value.getTimestamp());
        stmt.bindLong(3, value.getValidUntil());
        // A null payload is stored as SQL NULL and read back as null by getNewest.
        if (value.getData() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getData());
        }
      }
    };
    this.__deletionAdapterOfGatewayPacketModel = new EntityDeletionOrUpdateAdapter<GatewayPacketModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `gateway_backlog` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GatewayPacketModel value) {
        // Only the id is bound, so the other fields of a packet passed to delete do not matter.
        stmt.bindLong(1, value.getMessageId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM gateway_backlog";
        return _query;
      }
    };
  }

  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public void insert(GatewayPacketModel... locations) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the batch. If the second of three packets clashes, the exception
    // skips setTransactionSuccessful and endTransaction rolls back the first, so none is stored.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGatewayPacketModel.insert(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(GatewayPacketModel... locations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Packets whose id has no row delete nothing and raise no error.
      __deletionAdapterOfGatewayPacketModel.handleMultiple(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even on failure, so the shared statement can be
      // acquired again.
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<GatewayPacketModel> getNewest(int amount) {
    // Example: timestamps 10, 20, 30 and 40 with amount 3 give the packets at 40, 30 and 20.
    final String _sql = "SELECT * from gateway_backlog ORDER BY timestamp DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQLite reads a negative LIMIT as no limit, so a negative amount returns every row.
    _statement.bindLong(_argIndex, amount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A missing column throws here instead of filling wrong fields.
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfValidUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_until");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<GatewayPacketModel> _result = new ArrayList<GatewayPacketModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpMessageId;
        _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final long _tmpValidUntil;
        _tmpValidUntil = _cursor.getLong(_cursorIndexOfValidUntil);
        final byte[] _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(new GatewayPacketModel(_tmpMessageId,_tmpTimestamp,_tmpValidUntil,_tmpData));
      }
      return _result;
    } finally {
      // The cursor and the query are released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(1) FROM gateway_backlog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An empty cursor gives 0.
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
