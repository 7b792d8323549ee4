/*
 * Caches FAQ entries keyed by language, map and region, and reads them back in weight order or by
 * server id. Both reads bind their arguments into a pooled query and pass it to one shared mapper,
 * which turns each cursor row into a FaqItemDB. Writes use one prepared insert, which lets SQLite
 * assign fid, and one shared delete statement. replaceAllFaq runs the DAO's delete-then-insert
 * body inside a single outer transaction, so a failed insert also undoes the delete.
 */
package ru.cyvezo.transport.cache.faq;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the FAQ DAO over the faq table. Every write runs in its own transaction, and every shared
 * statement is released in a finally block.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FaqDao_Impl extends FaqDao {
  // Database that every statement, cursor and transaction in this class runs against.
  private final RoomDatabase __db;

  // Built once per DAO and reused for every insertFaq call; it compiles the INSERT OR REPLACE once
  // and binds one FaqItemDB per execution.
  private final EntityInsertionAdapter<FaqItemDB> __insertionAdapterOfFaqItemDB;

  // One compiled DELETE shared by all removeAllFaq calls; each call acquires it, binds it and
  // releases it so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllFaq;

  public FaqDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFaqItemDB = new EntityInsertionAdapter<FaqItemDB>(__db) {
      @Override
      public String createQuery() {
        // nullif stores a fid of 0 as NULL, so SQLite assigns the next fid.
        return "INSERT OR REPLACE INTO `faq` (`id`,`title`,`answer`,`language`,`updated`,`map`,`region`,`weight`,`fid`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final FaqItemDB entity) {
        // Bind indexes start at 1 and follow the column order of the INSERT, so title is 2 and fid
        // is 9; reordering the columns means renumbering every bind here.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        statement.bindString(3, entity.getAnswer());
        statement.bindString(4, entity.getLanguage());
        statement.bindLong(5, entity.getUpdated());
        statement.bindLong(6, entity.getMap());
        statement.bindLong(7, entity.getRegion());
        statement.bindLong(8, entity.getWeight());
        // An entity built without fid binds 0 here, which nullif turns into NULL; a nonzero fid
        // instead replaces the row stored under that key.
        statement.bindLong(9, entity.getFid());
      }
    };
    this.__preparedStmtOfRemoveAllFaq = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM faq WHERE language = ? AND map = ? AND region = ?";
        return _query;
      }
    };
  }

  // No type converters are needed, because every column is an int, a long or a string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object getAllFaq(final String language, final int map, final int region,
      final Continuation<? super List<FaqItemDB>> $completion) {
    final String _sql = "SELECT * FROM faq WHERE language = ? AND map = ? AND region = ? ORDER BY weight ASC, fid ASC";
    // Takes a pooled query with three bind slots; query() releases it once the cursor is closed,
    // so it must not be touched after this call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, language);
    _statement.bindLong(2, map);
    _statement.bindLong(3, region);
    // The Object returned is either the list or the coroutine suspension marker; in the second
    // case the list arrives through the continuation.
    return query(_statement, $completion);
  }

  @Override
  public Object getFaq(final int id, final String language, final int region,
      final Continuation<? super List<FaqItemDB>> $completion) {
    final String _sql = "SELECT * FROM faq WHERE id = ? AND language = ? AND region = ? ORDER BY fid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, id);
    _statement.bindString(2, language);
    _statement.bindLong(3, region);
    // An id with no row in this language and region yields an empty list, not null.
    return query(_statement, $completion);
  }

  // Runs a bound SELECT * over faq and maps every row; the query is released after the cursor is closed.
  private Object query(final RoomSQLiteQuery _statement,
      final Continuation<? super List<FaqItemDB>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks a read, so no transaction is opened around the cursor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FaqItemDB>>() {
      @Override
      public List<FaqItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are looked up by name once, before the loop; a missing column throws
          // before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
          final int _cursorIndexOfFid = CursorUtil.getColumnIndexOrThrow(_cursor, "fid");
          // Presized from the row count, so the list does not grow while it fills.
          final List<FaqItemDB> _result = new ArrayList<FaqItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Constructor arguments follow FaqItemDB's field order; updated and fid are read as
            // long, the other numbers as int.
            final FaqItemDB _item = new FaqItemDB(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfTitle),
                _cursor.getString(_cursorIndexOfAnswer),
                _cursor.getString(_cursorIndexOfLanguage),
                _cursor.getLong(_cursorIndexOfUpdated),
                _cursor.getInt(_cursorIndexOfMap),
                _cursor.getInt(_cursorIndexOfRegion),
                _cursor.getInt(_cursorIndexOfWeight),
                _cursor.getLong(_cursorIndexOfFid));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs on success and on any exception from the mapping, so neither the cursor nor the
          // pooled query is left open.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertFaq(final List<FaqItemDB> items, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the adapter throws partway through the list, setTransactionSuccessful is skipped and
        // endTransaction rolls back every row of this call, so the list is stored all or nothing.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFaqItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAllFaq(final String language, final int map, final int region,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // A row is deleted only when all three values match; for example, "en", 2 and 5 leave "en"
        // rows of map 2 in other regions untouched.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllFaq.acquire();
        _stmt.bindString(1, language);
        _stmt.bindLong(2, map);
        _stmt.bindLong(3, region);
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
          // The release sits in the outer finally, so the statement is returned even when
          // beginTransaction or the delete throws.
          __preparedStmtOfRemoveAllFaq.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Runs the DAO's own body (delete, then insert) inside one Room transaction.
   */
  @Override
  public Object replaceAllFaq(final List<FaqItemDB> items, final String language, final int map,
      final int region, final Continuation<? super Unit> $completion) {
    // super runs the FaqDao body, whose removeAllFaq and insertFaq open their own transactions;
    // inside withTransaction these nest in this one, so if insertFaq throws, the delete is rolled
    // back as well.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> FaqDao_Impl.super.replaceAllFaq(items, language, map, region, __cont), $completion);
  }
}
