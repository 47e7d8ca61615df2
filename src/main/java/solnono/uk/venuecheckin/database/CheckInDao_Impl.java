/*
 * Implements the check-in DAO over a RoomDatabase. The constructor prepares an insert adapter, a
 * delete adapter and three reusable update statements. Each write method runs its statement inside
 * a transaction that commits only when the statement finishes without throwing. The two LiveData
 * readers bind their query once and hand a callable to the invalidation tracker, which re-runs it
 * whenever the CheckIn table changes. The synchronous reader maps rows the same way but runs
 * directly on the calling thread, and every reader turns the 0/1 flag columns back into booleans.
 */
package solnono.uk.venuecheckin.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class CheckInDao_Impl extends CheckInDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CheckIn> __insertionAdapterOfCheckIn;

  private final EntityDeletionOrUpdateAdapter<CheckIn> __deletionAdapterOfCheckIn;

  /**
   * Shared statements are compiled once and lent out through acquire and release, so each update
   * method must release exactly what it acquired.
   */
  private final SharedSQLiteStatement __preparedStmtOfCheckOut;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllAsNotified;

  private final SharedSQLiteStatement __preparedStmtOfMarkAsNotified;

  public CheckInDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCheckIn = new EntityInsertionAdapter<CheckIn>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh key, while a nonzero
        // id is stored as given. With OR ABORT, a clash with an existing id aborts this insert and
        // raises an error.
        return "INSERT OR ABORT INTO `CheckIn` (`id`,`venueId`,`venueName`,`start`,`end`,`manualCheckOut`,`notified`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CheckIn value) {
        stmt.bindLong(1, value.getId());
        // Venue id and name may be null and are then bound as SQL NULL, so bindString is only
        // called with an actual value.
        if (value.getVenueId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVenueId());
        }
        if (value.getVenueName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVenueName());
        }
        stmt.bindLong(4, value.getStart());
        stmt.bindLong(5, value.getEnd());
        // Booleans are stored as 1 for true and 0 for false, matching the 1 written by the update
        // queries below.
        final int _tmp;
        _tmp = value.getManualCheckOut() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getNotified() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
      }
    };
    this.__deletionAdapterOfCheckIn = new EntityDeletionOrUpdateAdapter<CheckIn>(__db) {
      @Override
      public String createQuery() {
        // Only the id decides which row is removed; every other field of the passed CheckIn is
        // ignored.
        return "DELETE FROM `CheckIn` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CheckIn value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfCheckOut = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both placeholders take the same now. Every row that is still open and not already
        // checked out gets end = now and the manual flag, so if several rows are open, all of them
        // are closed at once.
        final String _query = "UPDATE CheckIn SET `end` = ?, manualCheckOut = 1 WHERE `end` > ? AND NOT manualCheckOut";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllAsNotified = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE CheckIn SET notified = 1";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAsNotified = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE CheckIn SET notified = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  protected void insert(final CheckIn checkIn) {
    // The transaction commits only if the insert returns normally; if it throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the change back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCheckIn.insert(checkIn);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeCheckIn(final CheckIn checkIn) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle deletes the row whose id matches; when no row matches, nothing changes and no error
      // is raised.
      __deletionAdapterOfCheckIn.handle(checkIn);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void checkOut(final long now) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins and is released in finally
    // after the transaction ends, so it goes back to the pool even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfCheckOut.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCheckOut.release(_stmt);
    }
  }

  @Override
  public void markAllAsNotified() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllAsNotified.acquire();
    __db.beginTransaction();
    try {
      // No filter is applied, so every row is flagged, including rows that are still active.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllAsNotified.release(_stmt);
    }
  }

  @Override
  public void markAsNotified(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsNotified.acquire();
    int _argIndex = 1;
    // An id with no matching row updates nothing and raises no error.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAsNotified.release(_stmt);
    }
  }

  @Override
  public LiveData<CheckIn> getActiveCheckIn(final long now) {
    final String _sql = "SELECT * FROM CheckIn WHERE `end` > ? AND NOT manualCheckOut ORDER BY start DESC LIMIT 1";
    // now is bound once here, and every later re-run by the tracker reuses that same value. A row
    // whose end passes after this call therefore keeps being returned until a new LiveData is
    // requested with a fresh now.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, now);
    // false means the query is not wrapped in a transaction. The callable runs again on a
    // background executor each time the CheckIn table is invalidated, including after the write
    // methods above.
    return __db.getInvalidationTracker().createLiveData(new String[]{"CheckIn"}, false, new Callable<CheckIn>() {
      @Override
      public CheckIn call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
          final int _cursorIndexOfVenueName = CursorUtil.getColumnIndexOrThrow(_cursor, "venueName");
          final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
          final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
          final int _cursorIndexOfManualCheckOut = CursorUtil.getColumnIndexOrThrow(_cursor, "manualCheckOut");
          final int _cursorIndexOfNotified = CursorUtil.getColumnIndexOrThrow(_cursor, "notified");
          final CheckIn _result;
          // LIMIT 1 means at most one row comes back. An empty result yields null, so observers
          // must handle a null value as "no active check-in".
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpVenueId;
            _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
            final String _tmpVenueName;
            _tmpVenueName = _cursor.getString(_cursorIndexOfVenueName);
            final long _tmpStart;
            _tmpStart = _cursor.getLong(_cursorIndexOfStart);
            final long _tmpEnd;
            _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
            final boolean _tmpManualCheckOut;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfManualCheckOut);
            // Any nonzero stored value reads as true, so the 1 written by checkOut and
            // markAsNotified maps back to true.
            _tmpManualCheckOut = _tmp != 0;
            final boolean _tmpNotified;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotified);
            _tmpNotified = _tmp_1 != 0;
            _result = new CheckIn(_tmpId,_tmpVenueId,_tmpVenueName,_tmpStart,_tmpEnd,_tmpManualCheckOut,_tmpNotified);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed on every run, even if mapping throws, while the bound query stays
          // alive for the next run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is released only when this callable is finalized, because every tracker-driven
        // re-run reuses it.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<CheckIn[]> getCheckInHistory() {
    final String _sql = "SELECT * FROM CheckIn ORDER BY start ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"CheckIn"}, false, new Callable<CheckIn[]>() {
      @Override
      public CheckIn[] call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
          final int _cursorIndexOfVenueName = CursorUtil.getColumnIndexOrThrow(_cursor, "venueName");
          final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
          final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
          final int _cursorIndexOfManualCheckOut = CursorUtil.getColumnIndexOrThrow(_cursor, "manualCheckOut");
          final int _cursorIndexOfNotified = CursorUtil.getColumnIndexOrThrow(_cursor, "notified");
          // The array is sized from the row count up front and filled in cursor order, so it holds
          // check-ins by ascending start. An empty table gives an empty array rather than null.
          final CheckIn[] _result = new CheckIn[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final CheckIn _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpVenueId;
            _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
            final String _tmpVenueName;
            _tmpVenueName = _cursor.getString(_cursorIndexOfVenueName);
            final long _tmpStart;
            _tmpStart = _cursor.getLong(_cursorIndexOfStart);
            final long _tmpEnd;
            _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
            final boolean _tmpManualCheckOut;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfManualCheckOut);
            _tmpManualCheckOut = _tmp != 0;
            final boolean _tmpNotified;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotified);
            _tmpNotified = _tmp_1 != 0;
            _item = new CheckIn(_tmpId,_tmpVenueId,_tmpVenueName,_tmpStart,_tmpEnd,_tmpManualCheckOut,_tmpNotified);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public CheckIn[] getCheckInHistorySynchronously() {
    final String _sql = "SELECT * FROM CheckIn ORDER BY start ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs on the calling thread, and it fails if called while a suspending transaction is open on
    // this thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
      final int _cursorIndexOfVenueName = CursorUtil.getColumnIndexOrThrow(_cursor, "venueName");
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
      final int _cursorIndexOfManualCheckOut = CursorUtil.getColumnIndexOrThrow(_cursor, "manualCheckOut");
      final int _cursorIndexOfNotified = CursorUtil.getColumnIndexOrThrow(_cursor, "notified");
      // Same sizing and ordering as the LiveData history: one slot per row, ascending start, and
      // an empty array when there are no rows.
      final CheckIn[] _result = new CheckIn[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final CheckIn _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpVenueId;
        _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
        final String _tmpVenueName;
        _tmpVenueName = _cursor.getString(_cursorIndexOfVenueName);
        final long _tmpStart;
        _tmpStart = _cursor.getLong(_cursorIndexOfStart);
        final long _tmpEnd;
        _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
        final boolean _tmpManualCheckOut;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfManualCheckOut);
        _tmpManualCheckOut = _tmp != 0;
        final boolean _tmpNotified;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfNotified);
        _tmpNotified = _tmp_1 != 0;
        _item = new CheckIn(_tmpId,_tmpVenueId,_tmpVenueName,_tmpStart,_tmpEnd,_tmpManualCheckOut,_tmpNotified);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData readers, this method releases its query right after its single run,
      // because nothing re-runs it.
      _statement.release();
    }
  }
}
