/*
 * Implements the news cache queries on Room for coroutine callers. Each read takes a pooled
 * RoomSQLiteQuery, binds its arguments in placeholder order and runs through
 * CoroutinesRoom.execute. It maps cursor rows by column name and closes the cursor and releases
 * the query in a finally block. Writes go through the same executor with the transaction flag set:
 * setRead and removeAllNews reuse shared statements, removeAbsentNews compiles its own statement
 * per call, and insertNews goes through one insertion adapter with replace semantics.
 */
package ru.cyvezo.transport.cache.news;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the news DAO over the news table. Booleans are stored as 0 and 1. Every write runs in its own
 * transaction, and every shared statement is released in a finally block.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NewsDao_Impl extends NewsDao {
  // The database that every query, adapter and shared statement in this class is bound to; the
  // constructor builds the adapter and statements over it.
  private final RoomDatabase __db;

  // Binds a NewsItemDB to the twelve placeholders of the INSERT OR REPLACE below, and is reused by
  // every insertNews call.
  private final EntityInsertionAdapter<NewsItemDB> __insertionAdapterOfNewsItemDB;

  // A SharedSQLiteStatement keeps one compiled statement for reuse, so each acquire must be paired
  // with a release.
  private final SharedSQLiteStatement __preparedStmtOfSetRead;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllNews;

  public NewsDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNewsItemDB = new EntityInsertionAdapter<NewsItemDB>(__db) {
      @Override
      public String createQuery() {
        // nullif stores a nid of 0 as NULL, so SQLite assigns the next nid.
        return "INSERT OR REPLACE INTO `news` (`id`,`title`,`description`,`created`,`updated`,`language`,`pinned`,`read`,`map`,`region`,`category`,`nid`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      // Parameter indexes follow the column list in createQuery: id is 1 and nid is 12. Changing
      // one side without the other would write values into the wrong columns.
      @Override
      public void bind(final SupportSQLiteStatement statement, final NewsItemDB entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        statement.bindString(3, entity.getDescription());
        statement.bindLong(4, entity.getCreated());
        statement.bindLong(5, entity.getUpdated());
        statement.bindString(6, entity.getLanguage());
        // Booleans become 1 or 0 here, and the read methods turn them back with getInt != 0, so
        // any nonzero value reads as true.
        statement.bindLong(7, entity.getPinned() ? 1 : 0);
        statement.bindLong(8, entity.getRead() ? 1 : 0);
        statement.bindLong(9, entity.getMap());
        statement.bindLong(10, entity.getRegion());
        statement.bindString(11, entity.getCategory());
        // Together with nullif in the query, a nid of 0 becomes NULL, while a nonzero nid is
        // written as given.
        statement.bindLong(12, entity.getNid());
      }
    };
    // This update has no language, map or region condition, so every row with the id is marked
    // read.
    this.__preparedStmtOfSetRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE news SET read = 1 WHERE id = ?";
        return _query;
      }
    };
    // Deletes every news row of one language, map and region, with the three values bound in that
    // order.
    this.__preparedStmtOfRemoveAllNews = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM news WHERE language = ? AND map = ? AND region = ?";
        return _query;
      }
    };
  }

  // No type converters are needed: Booleans are stored as INTEGER 0 and 1.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object getNewsPage(final String language, final int map, final int region, final int limit,
      final int offset, final Continuation<? super List<NewsListItemDB>> $completion) {
    final String _sql = "SELECT id, title, created, pinned, read, category FROM news WHERE language = ? AND map = ? AND region = ? ORDER BY pinned DESC, created DESC, nid DESC LIMIT ? OFFSET ?";
    // Takes a pooled query with room for five arguments; the finally block in call() releases it
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    _statement.bindString(1, language);
    _statement.bindLong(2, map);
    _statement.bindLong(3, region);
    // LIMIT and OFFSET are bound as numbers. For example, limit 20 with offset 40 returns rows 41
    // to 60 of the order: pinned first, then newest created, with the highest nid as the
    // tie-break.
    _statement.bindLong(4, limit);
    _statement.bindLong(5, offset);
    // Lets a cancelled coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means the read does not run inside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsListItemDB>>() {
      @Override
      public List<NewsListItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column indexes are looked up by name once before the loop, so the SELECT order does
          // not matter; a missing column throws instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          // Sized from the row count so the list does not grow while rows are added.
          final List<NewsListItemDB> _result = new ArrayList<NewsListItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsListItemDB _item = new NewsListItemDB(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfTitle),
                _cursor.getLong(_cursorIndexOfCreated),
                _cursor.getInt(_cursorIndexOfPinned) != 0,
                _cursor.getInt(_cursorIndexOfRead) != 0,
                _cursor.getString(_cursorIndexOfCategory));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getNews(final int id, final String language, final int map, final int region,
      final Continuation<? super NewsItemDB> $completion) {
    // If several rows share id, language, map and region, the sort and LIMIT 1 return only the one
    // with the highest nid.
    final String _sql = "SELECT * FROM news WHERE id = ? AND language = ? AND map = ? AND region = ? ORDER BY nid DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindLong(1, id);
    _statement.bindString(2, language);
    _statement.bindLong(3, map);
    _statement.bindLong(4, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<NewsItemDB>() {
      @Override
      public NewsItemDB call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
          // No row gives null.
          if (!_cursor.moveToFirst()) {
            return null;
          }
          // The constructor arguments follow NewsItemDB's declared order, with the integer flags
          // turned back into booleans.
          return new NewsItemDB(
              _cursor.getInt(_cursorIndexOfId),
              _cursor.getString(_cursorIndexOfTitle),
              _cursor.getString(_cursorIndexOfDescription),
              _cursor.getLong(_cursorIndexOfCreated),
              _cursor.getLong(_cursorIndexOfUpdated),
              _cursor.getString(_cursorIndexOfLanguage),
              _cursor.getInt(_cursorIndexOfPinned) != 0,
              _cursor.getInt(_cursorIndexOfRead) != 0,
              _cursor.getInt(_cursorIndexOfMap),
              _cursor.getInt(_cursorIndexOfRegion),
              _cursor.getString(_cursorIndexOfCategory),
              _cursor.getInt(_cursorIndexOfNid));
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllNewsIds(final String language, final int map, final int region,
      final Continuation<? super List<Integer>> $completion) {
    // Only the id column is selected, so the loop below reads column index 0.
    final String _sql = "SELECT id FROM news WHERE language = ? AND map = ? AND region = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, language);
    _statement.bindLong(2, map);
    _statement.bindLong(3, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Each row adds one Integer, and an empty scope gives an empty list rather than null.
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(_cursor.getInt(0));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getUnreadCount(final String language, final int map, final int region,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM news WHERE language = ? AND map = ? AND region = ? AND read = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, language);
    _statement.bindLong(2, map);
    _statement.bindLong(3, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // COUNT(*) always gives one row.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object setRead(final int id, final Continuation<? super Unit> $completion) {
    // The true flag runs the update on Room's transaction path, separately from the reads above.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before binding. The outer finally releases it even when the
        // transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetRead.acquire();
        _stmt.bindLong(1, id);
        try {
          // The transaction begins inside the try, so the shared statement is still released if
          // beginTransaction throws.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            // Only a successful mark makes endTransaction commit. If executeUpdateDelete throws,
            // endTransaction rolls the change back.
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetRead.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object insertNews(final List<NewsItemDB> items, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list goes in one transaction, so a failure partway undoes every row of this
          // call. An empty list inserts nothing and commits.
          __insertionAdapterOfNewsItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAbsentNews(final String language, final int map, final int region,
      final List<Integer> ids, final Continuation<? super Unit> $completion) {
    // An empty ids gives "NOT IN ()", which SQLite treats as true, so all news of the language, map and region go.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL text depends on the number of ids: for [3, 7] it reads "id NOT IN (?,?) AND
        // language = ? AND map = ? AND region = ?".
        final StringBuilder _stringBuilder = new StringBuilder("DELETE FROM news WHERE id NOT IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND language = ? AND map = ? AND region = ?");
        // The statement is compiled on each call instead of shared, because its text changes with
        // the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
        // Ids take positions 1 to n, which leaves _argIndex at n + 1. With two ids, language binds
        // at 3, map at 4 and region at 5.
        int _argIndex = 1;
        for (int item : ids) {
          _stmt.bindLong(_argIndex, item);
          _argIndex++;
        }
        _stmt.bindString(_argIndex, language);
        _stmt.bindLong(_argIndex + 1, map);
        _stmt.bindLong(_argIndex + 2, region);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAllNews(final String language, final int map, final int region,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Binds the scope in the order of the query's placeholders before the transaction starts;
        // rows of other languages, maps or regions stay.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllNews.acquire();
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
          __preparedStmtOfRemoveAllNews.release(_stmt);
        }
      }
    }, $completion);
  }
}
