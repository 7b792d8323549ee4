/*
 * Stores and queries sync records in the `sync` table, each identified by a number, sector and
 * region and carrying a time and a sid. Every method hands its work to CoroutinesRoom.execute and
 * returns Object in the suspend-function style, so the value is either the result or a suspension
 * marker resolved through the continuation. Writes pass the transaction flag and also wrap their
 * statement in an explicit transaction, while the read does not. Each delete statement is compiled
 * once in the constructor and shared, so every call acquires it and then releases it.
 */
package ru.cyvezo.transport.cache.sync;

import androidx.room.util.CursorUtil;

import androidx.room.CoroutinesRoom;
import androidx.room.util.DBUtil;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import kotlin.Unit;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class SyncDao_Impl extends SyncDao {
   private final RoomDatabase __db;
   private final EntityInsertionAdapter __insertionAdapterOfSyncItemDB;
   private final SharedSQLiteStatement __preparedStmtOfRemoveOldSyncs;
   private final SharedSQLiteStatement __preparedStmtOfRemoveOldSyncs_1;

   public SyncDao_Impl(RoomDatabase db) {
      this.__db = db;
      this.__insertionAdapterOfSyncItemDB = new EntityInsertionAdapter<SyncItemDB>(db) {
         @Override public String createQuery() {
            // OR REPLACE lets a row that clashes with an existing one on a unique constraint
            // overwrite it instead of failing, and nullif binds a sid of 0 as NULL rather than as
            // the number 0.
            return "INSERT OR REPLACE INTO `sync` (`number`,`sector`,`time`,`region`,`sid`) VALUES (?,?,?,?,nullif(?, 0))";
         }

         @Override public void bind(SupportSQLiteStatement stmt, SyncItemDB value) {
            stmt.bindString(1, value.getNumber());
            stmt.bindLong(2, value.getSector());
            stmt.bindLong(3, value.getTime());
            stmt.bindLong(4, value.getRegion());
            stmt.bindLong(5, value.getSid());
         }
      };
      this.__preparedStmtOfRemoveOldSyncs = new SharedSQLiteStatement(db) {
         @Override public String createQuery() {
            // Removes every row older than the cutoff and also, whatever its age, each row for the
            // given region, number and sector; with cutoff 1000, a row at time 5000 for that key
            // is still deleted.
            final String _query = "DELETE FROM sync WHERE time < ? OR (region = ? AND number = ? AND sector = ?)";
            return _query;
         }
      };
      this.__preparedStmtOfRemoveOldSyncs_1 = new SharedSQLiteStatement(db) {
         @Override public String createQuery() {
            final String _query = "DELETE FROM sync WHERE time < ?";
            return _query;
         }
      };
   }

   /**
    * The DAO uses no type converters, so the list is empty.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public Object getLastSyncTimeout(final String number, final int sector, final int region,
         Continuation<? super List<SyncItemDB>> $completion) {
      // Rows come back in ascending sid order, and an unmatched key yields an empty list, not
      // null.
      final String _sql = "SELECT * FROM sync WHERE region = ? AND number = ? AND sector = ? ORDER BY sid ASC";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
      int _argIndex = 1;
      // Arguments are bound in the order the SQL uses them, so region takes index 1 even though it
      // is the last key parameter.
      _statement.bindLong(_argIndex, region);
      _argIndex = 2;
      _statement.bindString(_argIndex, number);
      _argIndex = 3;
      _statement.bindLong(_argIndex, sector);
      final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
      // false runs the query outside a transaction, and the cancellation signal lets a cancelled
      // coroutine abort the running query.
      return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncItemDB>>() {
         @Override
         public List<SyncItemDB> call() throws Exception {
            final Cursor _cursor = DBUtil.query(__db, _statement, false);
            try {
               // Each column is looked up by name, and a missing column throws instead of reading
               // from a wrong index.
               final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
               final int _cursorIndexOfSector = CursorUtil.getColumnIndexOrThrow(_cursor, "sector");
               final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
               final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
               final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
               final List<SyncItemDB> _result = new ArrayList<SyncItemDB>(_cursor.getCount());
               while(_cursor.moveToNext()) {
                  final SyncItemDB _item;
                  final String _tmpNumber;
                  _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                  final int _tmpSector;
                  _tmpSector = _cursor.getInt(_cursorIndexOfSector);
                  final long _tmpTime;
                  _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                  final int _tmpRegion;
                  _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
                  final long _tmpSid;
                  _tmpSid = _cursor.getLong(_cursorIndexOfSid);
                  _item = new SyncItemDB(_tmpNumber,_tmpSector,_tmpTime,_tmpRegion,_tmpSid);
                  _result.add(_item);
               }
               return _result;
            } finally {
               // The cursor is closed and the pooled query released even when reading throws, so
               // neither is left open.
               _cursor.close();
               _statement.release();
            }
         }
      }, $completion);
   }

   @Override
   public Object insertSync(final SyncItemDB entry, Continuation<? super Unit> $completion) {
      // The insert runs inside its own transaction; endTransaction commits only if
      // setTransactionSuccessful was reached and otherwise rolls back.
      return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            __db.beginTransaction();
            try {
               __insertionAdapterOfSyncItemDB.insert(entry);
               __db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
              __db.endTransaction();
            }
          }
      }, $completion);
   }

   @Override
   public Object removeOldSyncs(final long timeout, final String number, final int sector,
         final int region, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // Acquiring hands this call the shared compiled statement; the outer finally returns
            // it even if the delete or the transaction fails.
            final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveOldSyncs.acquire();
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, timeout);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, region);
            _argIndex = 3;
            _stmt.bindString(_argIndex, number);
            _argIndex = 4;
            _stmt.bindLong(_argIndex, sector);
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
              __preparedStmtOfRemoveOldSyncs.release(_stmt);
            }
          }
      }, $completion);
   }

   @Override
   public Object removeOldSyncs(final long timeout, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // Deletes by age alone, and the comparison is strict: with cutoff 1000, a row at time
            // 999 is removed and a row at time 1000 stays.
            final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveOldSyncs_1.acquire();
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, timeout);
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
              __preparedStmtOfRemoveOldSyncs_1.release(_stmt);
            }
          }
      }, $completion);
   }
}
