/*
 * Room DAO for the banner table, where reads and deletions are scoped by language, map and region.
 * Reads borrow pooled RoomSQLiteQuery objects and pass a cancellation signal to
 * CoroutinesRoom.execute. Writes pass the transaction flag instead. Fixed-shape statements are
 * compiled once as SharedSQLiteStatement fields and acquired per call. The id-list deletion builds
 * new SQL on each call because its number of placeholders changes with the list.
 * removeAllNotActualBanners wraps the inherited body in withTransaction, so any writes that body
 * issues nest inside one outer transaction.
 */
package ru.cyvezo.transport.cache.banner;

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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.cyvezo.transport.api.models.banner.BannerListItem;

/**
 * Implements the banner DAO over the banner table. Every write runs in its own transaction, and every shared
 * statement is released in a finally block.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BannerDao_Impl extends BannerDao {
  // Every query and write below runs against this database, and the insertion adapter and shared
  // statements are bound to it as well.
  private final RoomDatabase __db;

  // Reused for every insert. Each execution binds the eleven columns of one entity.
  private final EntityInsertionAdapter<BannerItemDB> __insertionAdapterOfBannerItemDB;

  // A SharedSQLiteStatement holds one compiled statement that acquire hands out and release gives
  // back, so a fixed query is not recompiled on every call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBannerWeight;

  // Clears a single language, map and region slice and leaves the rows of other slices alone.
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllBanners;

  // For example, if a stored row has updated 100, passing 120 deletes it and passing 100 keeps it.
  private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualBanner;

  // Only builds the adapter and the statement holders here. No SQL runs until a method is called.
  public BannerDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBannerItemDB = new EntityInsertionAdapter<BannerItemDB>(__db) {
      // With OR REPLACE, a new row that clashes with an existing one on a unique key replaces that
      // row instead of failing the insert.
      @Override
      public String createQuery() {
        // nullif stores a bid of 0 as NULL, so SQLite assigns the next bid.
        return "INSERT OR REPLACE INTO `banner` (`id`,`title`,`subtitle`,`picture`,`url`,`language`,`updated`,`map`,`region`,`weight`,`bid`) VALUES (?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      // Bind positions follow the column list of the insert SQL. Reordering one without the other
      // writes values into the wrong columns.
      @Override
      public void bind(final SupportSQLiteStatement statement, final BannerItemDB entity) {
        statement.bindLong(1, entity.getId());
        // bindString rejects null, so the title, subtitle, picture, url and language of the entity
        // must be non-null.
        statement.bindString(2, entity.getTitle());
        statement.bindString(3, entity.getSubtitle());
        statement.bindString(4, entity.getPicture());
        statement.bindString(5, entity.getUrl());
        statement.bindString(6, entity.getLanguage());
        statement.bindLong(7, entity.getUpdated());
        statement.bindLong(8, entity.getMap());
        statement.bindLong(9, entity.getRegion());
        statement.bindLong(10, entity.getWeight());
        // A nonzero bid is stored as it is, so an entity read back from getAllBanners and inserted
        // again keeps its bid.
        statement.bindLong(11, entity.getBid());
      }
    };
    this.__preparedStmtOfUpdateBannerWeight = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so it changes that banner's weight in every language, map and
        // region.
        final String _query = "update banner set weight = ? where id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllBanners = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Leaving any of the three keys out of this condition would clear banners of other slices
        // too.
        final String _query = "delete from banner where language = ? and map = ? and region = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNotActualBanner = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from banner where id = ? and region = ? and map = ? and language = ? and updated != ?";
        return _query;
      }
    };
  }

  // No type converters are needed, because every column is an int, a long or a string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // The query has no ORDER BY, so ids come in whatever order SQLite yields them. An id appears
  // once for each row in the slice that carries it.
  @Override
  public Object getAllBannerIds(final String language, final int map, final int region,
      final Continuation<? super List<Integer>> $completion) {
    final String _sql = "select id from banner where language = ? and map = ? and region = ?";
    // The pooled query object is sized for three arguments, and the finally block below releases
    // it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, language);
    _statement.bindLong(2, map);
    _statement.bindLong(3, region);
    // Lets a cancelled coroutine abort a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks this as a plain read that is not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // getCount sizes the list for the whole result up front.
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Column 0 is id, the only column selected.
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
  public Object updateBannerWeight(final int id, final int weight,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it goes back to its holder even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBannerWeight.acquire();
        _stmt.bindLong(1, weight);
        _stmt.bindLong(2, id);
        try {
          __db.beginTransaction();
          try {
            // When no banner has this id, zero rows change and nothing reports it.
            _stmt.executeUpdateDelete();
            // Without this call, endTransaction rolls the update back.
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateBannerWeight.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAbsentBanners(final String language, final int map, final int region,
      final List<Integer> ids, final Continuation<? super Unit> $completion) {
    // An empty ids gives "not in ()", which SQLite treats as true, so every banner of the language, map and
    // region is deleted.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // For ids [4, 9] the SQL becomes "not in (?,?) and language = ? and map = ? and region =
        // ?". It binds 4 and 9 at positions 1 and 2, then language at 3, map at 4 and region at 5.
        final StringBuilder _stringBuilder = new StringBuilder("delete from banner where id not in (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") and language = ? and map = ? and region = ?");
        // Compiled fresh on each call, since the number of placeholders depends on the size of
        // ids.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
        int _argIndex = 1;
        for (int item : ids) {
          _stmt.bindLong(_argIndex, item);
          _argIndex++;
        }
        // The three scope arguments start right after the last id placeholder.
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
  public Object getAllBanners(final String language, final int map, final int region,
      final Continuation<? super List<BannerItemDB>> $completion) {
    // Rows with the highest bid come first. With bids 3 and 7, the row with bid 7 is first.
    final String _sql = "select * from banner where language = ? and map = ? and region = ? order by bid desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, language);
    _statement.bindLong(2, map);
    _statement.bindLong(3, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BannerItemDB>>() {
      @Override
      public List<BannerItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Columns are looked up by name, so select * works whatever the table's column order is.
          // A missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
          final int _cursorIndexOfPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "picture");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
          final int _cursorIndexOfBid = CursorUtil.getColumnIndexOrThrow(_cursor, "bid");
          final List<BannerItemDB> _result = new ArrayList<BannerItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // updated and bid are read as longs and the other numbers as ints, matching the types
            // used by the insert adapter's binds.
            final BannerItemDB _item = new BannerItemDB(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfTitle),
                _cursor.getString(_cursorIndexOfSubtitle),
                _cursor.getString(_cursorIndexOfPicture),
                _cursor.getString(_cursorIndexOfUrl),
                _cursor.getString(_cursorIndexOfLanguage),
                _cursor.getLong(_cursorIndexOfUpdated),
                _cursor.getInt(_cursorIndexOfMap),
                _cursor.getInt(_cursorIndexOfRegion),
                _cursor.getInt(_cursorIndexOfWeight),
                _cursor.getLong(_cursorIndexOfBid));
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
  public Object removeAllBanners(final String language, final int map, final int region,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllBanners.acquire();
        // The binds follow this query's order of language, map, region. The removeNotActualBanner
        // statement orders them differently, so the two bind sequences are not interchangeable.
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
          __preparedStmtOfRemoveAllBanners.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object insertBanners(final List<BannerItemDB> banners,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // One transaction covers the whole list, so an exception on any banner rolls back every
          // insert made by this call.
          __insertionAdapterOfBannerItemDB.insert(banners);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertBanner(final BannerItemDB banner,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Takes the same adapter path as insertBanners, for a single entity.
          __insertionAdapterOfBannerItemDB.insert(banner);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeNotActualBanner(final int id, final int region, final int map,
      final String language, final long updated, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotActualBanner.acquire();
        // The binds follow the query's order: id, region, map, language, then updated.
        _stmt.bindLong(1, id);
        _stmt.bindLong(2, region);
        _stmt.bindLong(3, map);
        _stmt.bindString(4, language);
        // Because updated is compared with !=, only the row of this id whose stamp equals this
        // value survives.
        _stmt.bindLong(5, updated);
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
          __preparedStmtOfRemoveNotActualBanner.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Runs the DAO's own body inside one Room transaction, so the deletions it makes commit together.
   */
  @Override
  public Object removeAllNotActualBanners(final List<BannerListItem> banners, final int map,
      final int region, final String language, final Continuation<? super Unit> $completion) {
    // __cont is the continuation that withTransaction supplies, so the inherited suspend body runs
    // inside the transaction. DAO writes it makes open nested transactions, which commit only
    // together with the outer one.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> BannerDao_Impl.super.removeAllNotActualBanners(banners, map, region, language, __cont), $completion);
  }
}
