/*
 * Reads and writes the upload queue. insert adds or replaces an entry and returns its row id.
 * delete and incAttempts both go through runById, each with its own prepared statement, so every
 * write runs inside a transaction through CoroutinesRoom.execute. getAll and count read outside a
 * transaction and can be cancelled along with their coroutine. All statements are created once in
 * the constructor.
 */
package com.mimetia.sos.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mimetia.sos.data.local.entities.SyncQueueEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room-backed implementation of SyncQueueDao over the sync_queue table, written the same way as
 * PatientDao_Impl: every method is a suspend function run through CoroutinesRoom.execute.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncQueueDao_Impl implements SyncQueueDao {
  // The database that the adapter and the shared statements compile against, and that supplies the
  // transactions.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SyncQueueEntity> __insertionAdapterOfSyncQueueEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfIncAttempts;

  public SyncQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncQueueEntity = new EntityInsertionAdapter<SyncQueueEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncQueueEntity entity) {
        // The id is bound as given. nullif in the query turns 0 into NULL, and the other positions
        // follow the column list in order.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getAction());
        statement.bindLong(3, entity.getLocalId());
        statement.bindString(4, entity.getPayload());
        statement.bindLong(5, entity.getAttempts());
        statement.bindLong(6, entity.getCreatedAt());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // As for patients, id 0 goes in as NULL so the table picks a fresh key.
        return "INSERT OR REPLACE INTO `sync_queue` (`id`,`action`,`localId`,`payload`,`attempts`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }
    };
    // Compiled once and lent out through runById.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM sync_queue WHERE id = ?";
      }
    };
    // The increment happens in SQL, so no read-then-write is needed. An id that is not in the
    // table matches zero rows and raises no error.
    this.__preparedStmtOfIncAttempts = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE sync_queue SET attempts = attempts + 1 WHERE id = ?";
      }
    };
  }

  @Override
  public Object insert(final SyncQueueEntity item, final Continuation<? super Long> $completion) {
    // Returns the row id. For example, an entity with id 0 is stored under the next free key (say
    // 12), and 12 is returned. A non-zero id that already exists has its old row replaced and
    // keeps that id.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfSyncQueueEntity.insertAndReturnId(item);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final int id, final Continuation<? super Unit> $completion) {
    // Deleting an id that is not present affects no rows and throws nothing.
    return runById(__preparedStmtOfDelete, id, $completion);
  }

  @Override
  public Object incAttempts(final int id, final Continuation<? super Unit> $completion) {
    return runById(__preparedStmtOfIncAttempts, id, $completion);
  }

  // Acquires the shared statement, binds the entry id and runs it in a transaction, releasing the
  // statement on every path.
  private Object runById(final SharedSQLiteStatement shared, final int id,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = shared.acquire();
        _stmt.bindLong(1, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          shared.release(_stmt);
        }
      }
    }, $completion);
  }

  // Every entry, oldest first, so uploads keep the order in which the changes were made.
  @Override
  public Object getAll(final Continuation<? super List<SyncQueueEntity>> $completion) {
    final String _sql = "SELECT * FROM sync_queue ORDER BY id ASC";
    // The query has no bind arguments, hence the 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false runs the read without wrapping it in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncQueueEntity>>() {
      @Override
      @NonNull
      public List<SyncQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name, so the column order of SELECT * does not matter. A
          // missing column throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized from the cursor's row count, so adding rows never grows the list.
          final List<SyncQueueEntity> _result = new ArrayList<SyncQueueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Arguments follow the SyncQueueEntity constructor order. createdAt is read with
            // getLong because millisecond clock values are around 10^12, far beyond the Int range.
            _result.add(new SyncQueueEntity(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfAction),
                _cursor.getInt(_cursorIndexOfLocalId),
                _cursor.getString(_cursorIndexOfPayload),
                _cursor.getInt(_cursorIndexOfAttempts),
                _cursor.getLong(_cursorIndexOfCreatedAt)));
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query returned on every path, including when a
          // column lookup throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sync_queue";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) always yields one row, which holds 0 for an empty queue. The moveToFirst
          // fallback also gives 0.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is empty because SyncQueueEntity has only Int, String and Long fields.
    return Collections.emptyList();
  }
}
