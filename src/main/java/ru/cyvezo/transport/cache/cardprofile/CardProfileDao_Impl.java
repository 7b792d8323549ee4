/*
 * Stores card profiles in the card_profile table and reads them back by region, language and id.
 * The constructor prepares an insert adapter and one reusable delete statement on a single
 * database; every method then runs through CoroutinesRoom, writes inside an explicit transaction
 * that commits only once setTransactionSuccessful is reached, and reads by mapping cursor rows
 * into CardProfileItemDB objects. Methods that take a list of ids build their SQL on each call,
 * because the number of placeholders follows the list size. Every read orders its rows by pid,
 * highest first, and the methods need no particular call order.
 */
package ru.cyvezo.transport.cache.cardprofile;

import androidx.room.util.CursorUtil;

import androidx.room.CoroutinesRoom;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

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

/**
 * Every read returns a list, even the lookup by a single id, and every write resumes the caller
 * with Unit through the continuation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CardProfileDao_Impl extends CardProfileDao {
  // Database for all queries and transactions here; the adapter and the delete statement below are
  // built against it.
  private final RoomDatabase __db;

  // Used by both insertProfile and insertProfiles, so single and list inserts share one query and
  // bind order.
  private final EntityInsertionAdapter<CardProfileItemDB> __insertionAdapterOfCardProfileItemDB;

  // Reused between removeProfile calls, with each acquire paired with a release in a finally
  // block.
  private final SharedSQLiteStatement __preparedStmtOfRemoveProfile;

  public CardProfileDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCardProfileItemDB = new EntityInsertionAdapter<CardProfileItemDB>(__db) {
      @Override
      public String createQuery() {
        // nullif maps a bound pid of 0 to NULL, so an item built with pid 0 is not stored under
        // pid 0; OR REPLACE swaps out any existing row that clashes with the new one on a unique
        // constraint.
        return "INSERT OR REPLACE INTO `card_profile` (`id`,`name`,`period`,`issuePrice`,`extendPrice`,`color`,`language`,`region`,`pid`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final CardProfileItemDB entity) {
        // Indexes 1 to 9 follow the column list above, with id at 1, language at 7 and pid at 9;
        // the two lists must change together.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getPeriod());
        statement.bindLong(4, entity.getIssuePrice());
        statement.bindLong(5, entity.getExtendPrice());
        statement.bindLong(6, entity.getColor());
        statement.bindString(7, entity.getLanguage());
        statement.bindLong(8, entity.getRegion());
        statement.bindLong(9, entity.getPid());
      }
    };
    this.__preparedStmtOfRemoveProfile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes only the rows for one id in one language and region; the same id in other
        // languages or regions stays.
        final String _query = "DELETE FROM card_profile WHERE region = ? AND language = ? AND id = ?";
        return _query;
      }
    };
  }

  // No type converters are needed, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object getProfile(final int id, final String language, final int region,
      final Continuation<? super List<CardProfileItemDB>> $completion) {
    // Returns a list, empty when nothing matches, with the highest pid first.
    final String _sql = "SELECT * FROM card_profile WHERE region = ? AND language = ? AND id = ? ORDER BY pid DESC";
    // Arguments follow the WHERE clause (region at 1, language at 2, id at 3), not the method's
    // parameter order of id, language, region.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    _statement.bindString(_argIndex, language);
    _argIndex = 3;
    _statement.bindLong(_argIndex, id);
    // Lets a cancelled coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardProfileItemDB>>() {
      @Override
      public List<CardProfileItemDB> call() throws Exception {
        // The cursor is read directly rather than copied first, and it is closed in the finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are resolved once by name; a missing column throws before any row is
          // read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfIssuePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "issuePrice");
          final int _cursorIndexOfExtendPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "extendPrice");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
          // Presized to the row count; no match gives an empty list.
          final List<CardProfileItemDB> _result = new ArrayList<CardProfileItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CardProfileItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPeriod;
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
            final int _tmpIssuePrice;
            _tmpIssuePrice = _cursor.getInt(_cursorIndexOfIssuePrice);
            final int _tmpExtendPrice;
            _tmpExtendPrice = _cursor.getInt(_cursorIndexOfExtendPrice);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpPid;
            _tmpPid = _cursor.getLong(_cursorIndexOfPid);
            // Arguments follow the order id, name, period, issuePrice, extendPrice, color,
            // language, region, pid, matching the insert's column list.
            _item = new CardProfileItemDB(_tmpId,_tmpName,_tmpPeriod,_tmpIssuePrice,_tmpExtendPrice,_tmpColor,_tmpLanguage,_tmpRegion,_tmpPid);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor and returns the pooled query even when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getProfiles(final List<Integer> ids, final String language,
      final int region,
      final Continuation<? super List<CardProfileItemDB>> $completion) {
    // The IN list is built on each call, so no shared statement fits it; ids [3, 7] give ...id IN
    // (?,?) ORDER BY pid DESC.
    final StringBuilder _stringBuilder = new StringBuilder("SELECT * FROM card_profile WHERE region = ? AND language = ? AND id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY pid DESC");
    final String _sql = _stringBuilder.toString();
    // Two fixed arguments plus one per id, so ids [3, 7] need 4.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    _statement.bindString(_argIndex, language);
    // Ids start at index 3, after region and language, in list order; the loop unboxes each
    // Integer, so a null element throws here before any query runs.
    int _argIndex_1 = 3;
    for (int item : ids) {
      _statement.bindLong(_argIndex_1, item);
      _argIndex_1++;
    }
    // Lets a cancelled coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardProfileItemDB>>() {
      @Override
      public List<CardProfileItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Same column mapping as getProfile; any profile whose id is in the list and whose
          // region and language match is returned, highest pid first.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfIssuePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "issuePrice");
          final int _cursorIndexOfExtendPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "extendPrice");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
          final List<CardProfileItemDB> _result = new ArrayList<CardProfileItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CardProfileItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPeriod;
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
            final int _tmpIssuePrice;
            _tmpIssuePrice = _cursor.getInt(_cursorIndexOfIssuePrice);
            final int _tmpExtendPrice;
            _tmpExtendPrice = _cursor.getInt(_cursorIndexOfExtendPrice);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpPid;
            _tmpPid = _cursor.getLong(_cursorIndexOfPid);
            _item = new CardProfileItemDB(_tmpId,_tmpName,_tmpPeriod,_tmpIssuePrice,_tmpExtendPrice,_tmpColor,_tmpLanguage,_tmpRegion,_tmpPid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Returns the query to the pool whether or not mapping succeeded.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertProfile(final CardProfileItemDB item,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, the commit flag is never set and endTransaction rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCardProfileItemDB.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertProfiles(final List<CardProfileItemDB> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The whole list goes in one transaction, so if any row fails, none of the list stays
        // inserted.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCardProfileItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAbsentProfiles(final int region, final List<Integer> actualIds,
      final Continuation<? super Unit> $completion) {
    // The statement is compiled inside the callable because its SQL depends on how many ids are
    // kept.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Removes the region's profiles whose id is not in actualIds, in every language; region 5
        // with [1, 2] deletes ids 3 and 4 of region 5 and leaves other regions alone. An empty
        // actualIds yields NOT IN (), which SQLite treats as true for every row, so all profiles
        // of that region are deleted.
        final StringBuilder _stringBuilder = new StringBuilder("DELETE FROM card_profile WHERE region = ? AND id NOT IN (");
        final int _inputSize = actualIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // Region is parameter 1 and ids fill 2 onward, so [1, 2] bind to 2 and 3; a null element
        // throws on unboxing.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 2;
        for (int item : actualIds) {
          _stmt.bindLong(_argIndex, item);
          _argIndex++;
        }
        // The statement is compiled and bound before the transaction opens; only the delete itself
        // runs inside it.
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
  public Object removeProfile(final int id, final String language, final int region,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Bound in WHERE order (region, language, id), which reverses the method's parameter
        // order.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveProfile.acquire();
        _stmt.bindLong(1, region);
        _stmt.bindString(2, language);
        _stmt.bindLong(3, id);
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
          // Gives the shared statement back even if the delete throws.
          __preparedStmtOfRemoveProfile.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getProfiles(final String language, final int region,
      final Continuation<? super List<CardProfileItemDB>> $completion) {
    // All profiles of one language in a region, highest pid first.
    final String _sql = "SELECT * FROM card_profile WHERE region = ? AND language = ? ORDER BY pid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    _statement.bindString(_argIndex, language);
    // Lets a cancelled coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardProfileItemDB>>() {
      @Override
      public List<CardProfileItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Same column mapping as getProfile; an empty result comes back as an empty list.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfIssuePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "issuePrice");
          final int _cursorIndexOfExtendPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "extendPrice");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
          final List<CardProfileItemDB> _result = new ArrayList<CardProfileItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CardProfileItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPeriod;
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
            final int _tmpIssuePrice;
            _tmpIssuePrice = _cursor.getInt(_cursorIndexOfIssuePrice);
            final int _tmpExtendPrice;
            _tmpExtendPrice = _cursor.getInt(_cursorIndexOfExtendPrice);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpPid;
            _tmpPid = _cursor.getLong(_cursorIndexOfPid);
            _item = new CardProfileItemDB(_tmpId,_tmpName,_tmpPeriod,_tmpIssuePrice,_tmpExtendPrice,_tmpColor,_tmpLanguage,_tmpRegion,_tmpPid);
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
  public Object getProfiles(final int region,
      final Continuation<? super List<CardProfileItemDB>> $completion) {
    // Profiles of the region in every language, highest pid first.
    final String _sql = "SELECT * FROM card_profile WHERE region = ? ORDER BY pid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    // Lets a cancelled coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardProfileItemDB>>() {
      @Override
      public List<CardProfileItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Same column mapping as getProfile; rows of several languages can appear, so callers
          // may see one id more than once.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfIssuePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "issuePrice");
          final int _cursorIndexOfExtendPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "extendPrice");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
          final List<CardProfileItemDB> _result = new ArrayList<CardProfileItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CardProfileItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPeriod;
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
            final int _tmpIssuePrice;
            _tmpIssuePrice = _cursor.getInt(_cursorIndexOfIssuePrice);
            final int _tmpExtendPrice;
            _tmpExtendPrice = _cursor.getInt(_cursorIndexOfExtendPrice);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpPid;
            _tmpPid = _cursor.getLong(_cursorIndexOfPid);
            _item = new CardProfileItemDB(_tmpId,_tmpName,_tmpPeriod,_tmpIssuePrice,_tmpExtendPrice,_tmpColor,_tmpLanguage,_tmpRegion,_tmpPid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Returns the query to the pool even when mapping throws.
          _statement.release();
        }
      }
    }, $completion);
  }
}
