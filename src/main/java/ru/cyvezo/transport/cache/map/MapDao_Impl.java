/*
 * Stores regions, maps and map points (tags) together with their feature groups and features, and
 * reads them back for one language or one parent key. Regions are read by language and maps by
 * region and language, groups by their map's mid and features by their group's gid. Tags are read
 * through the filter query that getTags builds, and getTagFeatures joins a tag's links to feature
 * server ids. Maps, groups, features and tags are inserted one row at a time and return their new
 * surrogate key, which the caller stores in the child rows it inserts next. Deleting a region's
 * maps runs five shared DELETE statements, children first, inside one outer transaction.
 */
package ru.cyvezo.transport.cache.map;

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
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the map DAO over the region, map, map_group, map_feature, map_tag and map_tag_ref tables. Every
 * write runs in its own transaction, and every shared statement is released in a finally block.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MapDao_Impl extends MapDao {
  // Database that every statement, cursor and transaction in this class runs against.
  private final RoomDatabase __db;

  // One insertion adapter per table, each built once in the constructor; it compiles its INSERT OR
  // REPLACE once and binds one entity per execution.
  private final EntityInsertionAdapter<RegionItemDB> __insertionAdapterOfRegionItemDB;

  private final EntityInsertionAdapter<MapItemDB> __insertionAdapterOfMapItemDB;

  private final EntityInsertionAdapter<MapGroupItemDB> __insertionAdapterOfMapGroupItemDB;

  private final EntityInsertionAdapter<MapFeatureItemDB> __insertionAdapterOfMapFeatureItemDB;

  private final EntityInsertionAdapter<MapTagItemDB> __insertionAdapterOfMapTagItemDB;

  private final EntityInsertionAdapter<MapTagRefItemDB> __insertionAdapterOfMapTagRefItemDB;

  // One shared DELETE per remove method; if another call is holding a statement, acquire compiles
  // a separate copy, and release returns whichever copy was used.
  private final SharedSQLiteStatement __preparedStmtOfRemoveRegions;

  private final SharedSQLiteStatement __preparedStmtOfRemoveTagRefs;

  private final SharedSQLiteStatement __preparedStmtOfRemoveTags;

  private final SharedSQLiteStatement __preparedStmtOfRemoveFeatures;

  private final SharedSQLiteStatement __preparedStmtOfRemoveGroups;

  private final SharedSQLiteStatement __preparedStmtOfRemoveMapRows;

  public MapDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // In every insert, nullif stores a surrogate key of 0 as NULL, so SQLite assigns the next one.
    this.__insertionAdapterOfRegionItemDB = new EntityInsertionAdapter<RegionItemDB>(__db) {
      @Override
      public String createQuery() {
        // rid is the last column, so nullif can turn a rid of 0 into a new key without shifting
        // the other bind indexes.
        return "INSERT OR REPLACE INTO `region` (`id`,`name`,`batch`,`language`,`weight`,`rid`) VALUES (?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final RegionItemDB entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getBatch());
        statement.bindString(4, entity.getLanguage());
        statement.bindLong(5, entity.getWeight());
        statement.bindLong(6, entity.getRid());
      }
    };
    this.__insertionAdapterOfMapItemDB = new EntityInsertionAdapter<MapItemDB>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `map` (`id`,`name`,`language`,`updated`,`region`,`weight`,`mid`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MapItemDB entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getLanguage());
        statement.bindLong(4, entity.getUpdated());
        statement.bindLong(5, entity.getRegion());
        statement.bindLong(6, entity.getWeight());
        statement.bindLong(7, entity.getMid());
      }
    };
    this.__insertionAdapterOfMapGroupItemDB = new EntityInsertionAdapter<MapGroupItemDB>(__db) {
      @Override
      public String createQuery() {
        // mid here is the parent map's surrogate key returned by insertMap, not the map's server
        // id; a group bound with mid 0 matches no map row.
        return "INSERT OR REPLACE INTO `map_group` (`id`,`name`,`mid`,`gid`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MapGroupItemDB entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getMid());
        statement.bindLong(4, entity.getGid());
      }
    };
    this.__insertionAdapterOfMapFeatureItemDB = new EntityInsertionAdapter<MapFeatureItemDB>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `map_feature` (`id`,`name`,`filter`,`display`,`groupId`,`gid`,`fid`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MapFeatureItemDB entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        // Booleans are stored as 1 for true and 0 for false; getFeatures reads any nonzero value
        // back as true.
        statement.bindLong(3, entity.getFilter() ? 1 : 0);
        statement.bindLong(4, entity.getDisplay() ? 1 : 0);
        statement.bindLong(5, entity.getGroupId());
        // gid links the feature to the group row returned by insertGroup; getFeatures and the
        // feature deletion both find features through this column.
        statement.bindLong(6, entity.getGid());
        statement.bindLong(7, entity.getFid());
      }
    };
    this.__insertionAdapterOfMapTagItemDB = new EntityInsertionAdapter<MapTagItemDB>(__db) {
      @Override
      public String createQuery() {
        // map_tag has no server id column, so its rows are reached only through mid and tid.
        return "INSERT OR REPLACE INTO `map_tag` (`name`,`address`,`description`,`lat`,`lng`,`status`,`mid`,`tid`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MapTagItemDB entity) {
        statement.bindString(1, entity.getName());
        statement.bindString(2, entity.getAddress());
        statement.bindString(3, entity.getDescription());
        statement.bindDouble(4, entity.getLat());
        statement.bindDouble(5, entity.getLng());
        // status is stored as 1 or 0, the same way as the feature flags.
        statement.bindLong(6, entity.getStatus() ? 1 : 0);
        statement.bindLong(7, entity.getMid());
        statement.bindLong(8, entity.getTid());
      }
    };
    this.__insertionAdapterOfMapTagRefItemDB = new EntityInsertionAdapter<MapTagRefItemDB>(__db) {
      @Override
      public String createQuery() {
        // A link row pairs two surrogate keys, the tag's tid and the feature's fid; its own rid is
        // assigned by SQLite when it is bound as 0.
        return "INSERT OR REPLACE INTO `map_tag_ref` (`tid`,`fid`,`rid`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MapTagRefItemDB entity) {
        statement.bindLong(1, entity.getTid());
        statement.bindLong(2, entity.getFid());
        statement.bindLong(3, entity.getRid());
      }
    };
    // Deletes every region of the language whatever its id, so replaceRegions can then insert the
    // complete new list.
    this.__preparedStmtOfRemoveRegions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM region WHERE language = ?";
        return _query;
      }
    };
    // The five map deletions below all take region (index 1) and language (index 2).
    this.__preparedStmtOfRemoveTagRefs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Goes two levels down: the region and language select map mids, those mids select tag
        // tids, and the links holding those tids are deleted.
        final String _query = "DELETE FROM map_tag_ref WHERE tid IN (SELECT tid FROM map_tag WHERE mid IN (SELECT mid FROM map WHERE region = ? AND language = ?))";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveTags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM map_tag WHERE mid IN (SELECT mid FROM map WHERE region = ? AND language = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveFeatures = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same pattern through map_group: a feature is deleted when its gid belongs to a group
        // whose map lies in the region and language.
        final String _query = "DELETE FROM map_feature WHERE gid IN (SELECT gid FROM map_group WHERE mid IN (SELECT mid FROM map WHERE region = ? AND language = ?))";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveGroups = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM map_group WHERE mid IN (SELECT mid FROM map WHERE region = ? AND language = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveMapRows = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Must run last in removeMaps, because the other four deletions find their rows through
        // these map rows.
        final String _query = "DELETE FROM map WHERE region = ? AND language = ?";
        return _query;
      }
    };
  }

  // No type converters are needed: Booleans are stored as INTEGER 0 and 1.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object getRegions(final String language,
      final Continuation<? super List<RegionItemDB>> $completion) {
    final String _sql = "SELECT * FROM region WHERE language = ? ORDER BY weight ASC, rid ASC";
    // Pooled query with one bind slot; the finally block below releases it after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, language);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks a read, so no transaction wraps the cursor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RegionItemDB>>() {
      @Override
      public List<RegionItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBatch = CursorUtil.getColumnIndexOrThrow(_cursor, "batch");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
          final int _cursorIndexOfRid = CursorUtil.getColumnIndexOrThrow(_cursor, "rid");
          final List<RegionItemDB> _result = new ArrayList<RegionItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Arguments follow RegionItemDB's constructor order; rid is the only column read as
            // long.
            _result.add(new RegionItemDB(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfName),
                _cursor.getInt(_cursorIndexOfBatch),
                _cursor.getString(_cursorIndexOfLanguage),
                _cursor.getInt(_cursorIndexOfWeight),
                _cursor.getLong(_cursorIndexOfRid)));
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
  public Object insertRegions(final List<RegionItemDB> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If any region fails to insert, endTransaction rolls back the whole list.
          __insertionAdapterOfRegionItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeRegions(final String language, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveRegions.acquire();
        _stmt.bindString(1, language);
        try {
          __db.beginTransaction();
          try {
            // For example, removeRegions("en") deletes every region row whose language is exactly
            // "en".
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release sits in the outer finally, so the statement is returned even when the
          // transaction or the delete throws.
          __preparedStmtOfRemoveRegions.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Runs the DAO's own body (delete, then insert) inside one Room transaction.
   */
  @Override
  public Object replaceRegions(final List<RegionItemDB> items, final String language,
      final Continuation<? super Unit> $completion) {
    // The nested delete and insert transactions join this outer one, so a failed insert brings
    // back the deleted regions.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MapDao_Impl.super.replaceRegions(items, language, __cont), $completion);
  }

  @Override
  public Object getMaps(final int region, final String language,
      final Continuation<? super List<MapItemDB>> $completion) {
    // Ordering by mid after weight gives a fixed order when weights tie.
    final String _sql = "SELECT * FROM map WHERE region = ? AND language = ? ORDER BY weight ASC, mid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, region);
    _statement.bindString(2, language);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapItemDB>>() {
      @Override
      public List<MapItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
          final int _cursorIndexOfMid = CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
          final List<MapItemDB> _result = new ArrayList<MapItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // The two long columns, updated and mid, are read with getLong; the rest are read as
            // int or String.
            _result.add(new MapItemDB(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfName),
                _cursor.getString(_cursorIndexOfLanguage),
                _cursor.getLong(_cursorIndexOfUpdated),
                _cursor.getInt(_cursorIndexOfRegion),
                _cursor.getInt(_cursorIndexOfWeight),
                _cursor.getLong(_cursorIndexOfMid)));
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
  public Object getGroups(final long mid, final Continuation<? super List<MapGroupItemDB>> $completion) {
    // mid is the parent's surrogate key, as returned by insertMap or read from getMaps, not the
    // map's server id.
    final String _sql = "SELECT * FROM map_group WHERE mid = ? ORDER BY gid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, mid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapGroupItemDB>>() {
      @Override
      public List<MapGroupItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMid = CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
          final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
          final List<MapGroupItemDB> _result = new ArrayList<MapGroupItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new MapGroupItemDB(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfName),
                _cursor.getLong(_cursorIndexOfMid),
                _cursor.getLong(_cursorIndexOfGid)));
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
  public Object getFeatures(final long gid,
      final Continuation<? super List<MapFeatureItemDB>> $completion) {
    // gid is the surrogate key returned by insertGroup or read from getGroups.
    final String _sql = "SELECT * FROM map_feature WHERE gid = ? ORDER BY fid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, gid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapFeatureItemDB>>() {
      @Override
      public List<MapFeatureItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
          final int _cursorIndexOfDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "display");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
          final int _cursorIndexOfFid = CursorUtil.getColumnIndexOrThrow(_cursor, "fid");
          final List<MapFeatureItemDB> _result = new ArrayList<MapFeatureItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Flags are read as int and compared with 0, the reverse of the 1/0 binding in the
            // feature adapter.
            _result.add(new MapFeatureItemDB(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfName),
                _cursor.getInt(_cursorIndexOfFilter) != 0,
                _cursor.getInt(_cursorIndexOfDisplay) != 0,
                _cursor.getInt(_cursorIndexOfGroupId),
                _cursor.getLong(_cursorIndexOfGid),
                _cursor.getLong(_cursorIndexOfFid)));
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
  public Object insertMap(final MapItemDB item, final Continuation<? super Long> $completion) {
    // The resolved value is the new mid, which this map's groups and tags must carry.
    return insertAndReturnId(__insertionAdapterOfMapItemDB, item, $completion);
  }

  @Override
  public Object insertGroup(final MapGroupItemDB item, final Continuation<? super Long> $completion) {
    // The resolved gid is what this group's features store in their gid column.
    return insertAndReturnId(__insertionAdapterOfMapGroupItemDB, item, $completion);
  }

  @Override
  public Object insertFeature(final MapFeatureItemDB item,
      final Continuation<? super Long> $completion) {
    // The resolved fid is what map_tag_ref rows use to link tags to this feature.
    return insertAndReturnId(__insertionAdapterOfMapFeatureItemDB, item, $completion);
  }

  @Override
  public Object insertTag(final MapTagItemDB item, final Continuation<? super Long> $completion) {
    // The resolved tid is what map_tag_ref rows and getTagFeatures use for this tag.
    return insertAndReturnId(__insertionAdapterOfMapTagItemDB, item, $completion);
  }

  // Inserts one row in its own transaction and resolves to its row id, which is the surrogate key.
  private <T> Object insertAndReturnId(final EntityInsertionAdapter<T> adapter, final T item,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter returns SQLite's row id, which is the surrogate key. When the key was
          // bound as 0, nullif makes it NULL and the id is the newly assigned key; when the key
          // was nonzero, the row with that key is replaced and the same key comes back.
          final Long _result = adapter.insertAndReturnId(item);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTagRefs(final List<MapTagRefItemDB> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // All links of the call are committed together or rolled back together.
          __insertionAdapterOfMapTagRefItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeTagRefs(final int region, final String language,
      final Continuation<? super Unit> $completion) {
    // The five remove methods differ only in the shared statement they pass; the helper binds and
    // runs each one in the same way.
    return removeByRegionAndLanguage(__preparedStmtOfRemoveTagRefs, region, language, $completion);
  }

  @Override
  public Object removeTags(final int region, final String language,
      final Continuation<? super Unit> $completion) {
    return removeByRegionAndLanguage(__preparedStmtOfRemoveTags, region, language, $completion);
  }

  @Override
  public Object removeFeatures(final int region, final String language,
      final Continuation<? super Unit> $completion) {
    return removeByRegionAndLanguage(__preparedStmtOfRemoveFeatures, region, language, $completion);
  }

  @Override
  public Object removeGroups(final int region, final String language,
      final Continuation<? super Unit> $completion) {
    return removeByRegionAndLanguage(__preparedStmtOfRemoveGroups, region, language, $completion);
  }

  @Override
  public Object removeMapRows(final int region, final String language,
      final Continuation<? super Unit> $completion) {
    return removeByRegionAndLanguage(__preparedStmtOfRemoveMapRows, region, language, $completion);
  }

  // Runs one shared DELETE bound with region (1) and language (2) in its own transaction.
  private Object removeByRegionAndLanguage(final SharedSQLiteStatement statement, final int region,
      final String language, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Binding happens before the transaction starts, but the release in the outer finally
        // still covers a failure in beginTransaction.
        final SupportSQLiteStatement _stmt = statement.acquire();
        _stmt.bindLong(1, region);
        _stmt.bindString(2, language);
        try {
          __db.beginTransaction();
          try {
            // For example, with region 3 and language "en", removeMapRows deletes every map row
            // holding both values, while removeTagRefs uses the same pair to select the links of
            // those maps' tags.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          statement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Runs the DAO's own body (the five deletions) inside one Room transaction.
   */
  @Override
  public Object removeMaps(final int region, final String language,
      final Continuation<? super Unit> $completion) {
    // The child deletions find their rows through the map rows, so removeMapRows must stay last;
    // run earlier, the subqueries would match nothing and the children would remain. The five
    // nested transactions join this one, so one failed deletion rolls back all five.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MapDao_Impl.super.removeMaps(region, language, __cont), $completion);
  }

  @Override
  public Object getTagFeatures(final long tid, final Continuation<? super List<Integer>> $completion) {
    final String _sql = "SELECT f.id FROM map_tag_ref r INNER JOIN map_feature f ON f.fid = r.fid WHERE r.tid = ? ORDER BY f.fid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // tid is the tag's surrogate key from insertTag or from a row returned by getTagsRaw.
    _statement.bindLong(1, tid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Only f.id is selected, so column 0 holds the feature's server id; a tag with no
            // links gives an empty list.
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

  /**
   * Runs the query built by getTags; its values are already bind arguments of the query.
   */
  @Override
  public Object getTagsRaw(final SupportSQLiteQuery query,
      final Continuation<? super List<MapTagItemDB>> $completion) {
    // For features 1 and 2 in one group and feature 5 in another, the query carries six arguments
    // (mapId, region, language, 1, 2, 5), and a tag passes if it links to 1 or 2 and also to 5.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapTagItemDB>>() {
      @Override
      public List<MapTagItemDB> call() throws Exception {
        // The cancellation signal is passed on, so cancelling the calling coroutine can interrupt
        // the running SQLite query.
        final Cursor _cursor = DBUtil.query(__db, query, false, _cancellationSignal);
        try {
          // SELECT t.* yields exactly the map_tag columns, so these names resolve; a query lacking
          // any of them throws here.
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfMid = CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
          final int _cursorIndexOfTid = CursorUtil.getColumnIndexOrThrow(_cursor, "tid");
          final List<MapTagItemDB> _result = new ArrayList<MapTagItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // status is read back as a boolean, true for any nonzero value.
            _result.add(new MapTagItemDB(
                _cursor.getString(_cursorIndexOfName),
                _cursor.getString(_cursorIndexOfAddress),
                _cursor.getString(_cursorIndexOfDescription),
                _cursor.getDouble(_cursorIndexOfLat),
                _cursor.getDouble(_cursorIndexOfLng),
                _cursor.getInt(_cursorIndexOfStatus) != 0,
                _cursor.getLong(_cursorIndexOfMid),
                _cursor.getLong(_cursorIndexOfTid)));
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the query object belongs to the caller and is
          // not a pooled RoomSQLiteQuery.
          _cursor.close();
        }
      }
    }, $completion);
  }
}
