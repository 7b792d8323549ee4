/*
 * Holds one Room database and, from the constructor on, one insert adapter and two reusable
 * statements made on it; every public method hands its SQL to CoroutinesRoom and returns what that
 * call returns. Writes also wrap their statement in beginTransaction and endTransaction and commit
 * only once setTransactionSuccessful is reached, so an exception leaves the table unchanged. The
 * one read binds its two arguments before the callable runs, maps each cursor row into a
 * BleVCardTicketItemDB, and frees the cursor and query in a finally block. Calls need no set
 * order; they share only the database and the statement objects.
 */
package ru.cyvezo.transport.cache.blevcardticket;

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

/**
 * Implements the ticket DAO over the vcard_ticket table. Each method does its SQL inside a
 * Callable passed to CoroutinesRoom, and the result comes back through the continuation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BleVCardTicketDao_Impl extends BleVCardTicketDao {
  // Database that runs every statement and transaction below; the adapter and both shared
  // statements are built against it in the constructor.
  private final RoomDatabase __db;

  // Writes one BleVCardTicketItemDB using the query text and bind order defined in the
  // constructor.
  private final EntityInsertionAdapter<BleVCardTicketItemDB> __insertionAdapterOfBleVCardTicketItemDB;

  // Reused across calls instead of being recompiled each time, provided every acquire is matched
  // by a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTicketsOlderThan;

  // Same reuse rule as the delete statement; its SQL has nine parameters, with the new ticket text
  // first.
  private final SharedSQLiteStatement __preparedStmtOfUpdateTicket;

  public BleVCardTicketDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBleVCardTicketItemDB = new EntityInsertionAdapter<BleVCardTicketItemDB>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder numbers used in bind. nullif turns a bound
        // tid of 0 into NULL, so a new item with tid 0 is not stored with tid 0; a nonzero tid is
        // written as given, and OR REPLACE replaces any existing row it clashes with on a unique
        // constraint.
        return "INSERT OR REPLACE INTO `vcard_ticket` (`number`,`card`,`time`,`device`,`route`,`vehicleNumber`,`vehicleType`,`ticket`,`region`,`tid`) VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final BleVCardTicketItemDB entity) {
        // Indexes 1 to 10 follow the column list in createQuery, for example time at 3 and tid at
        // 10; moving a column in one place without the other writes values into the wrong columns.
        statement.bindLong(1, entity.getNumber());
        statement.bindString(2, entity.getCard());
        statement.bindLong(3, entity.getTime());
        statement.bindLong(4, entity.getDevice());
        statement.bindString(5, entity.getRoute());
        statement.bindString(6, entity.getVehicleNumber());
        statement.bindLong(7, entity.getVehicleType());
        statement.bindString(8, entity.getTicket());
        statement.bindLong(9, entity.getRegion());
        statement.bindLong(10, entity.getTid());
      }
    };
    this.__preparedStmtOfDeleteTicketsOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Strict less-than: with thresholdTime 1000, a ticket at time 999 is deleted and one at
        // time 1000 is kept.
        final String _query = "DELETE FROM vcard_ticket WHERE time < ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTicket = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the ticket column changes; a row matches only when all eight WHERE values, time
        // included, equal the bound ones, so any single mismatch updates nothing.
        final String _query = "UPDATE vcard_ticket SET ticket = ? WHERE number = ? AND card = ? AND device = ? AND route = ? AND region = ? AND vehicleNumber = ? AND vehicleType = ? AND time = ?";
        return _query;
      }
    };
  }

  // Returns an empty list because none of these queries needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertTicket(final BleVCardTicketItemDB item,
      final Continuation<? super Unit> $completion) {
    // Passing true makes CoroutinesRoom run this write on its transaction dispatcher; the explicit
    // transaction inside still decides commit or rollback.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and the endTransaction in the
        // finally rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfBleVCardTicketItemDB.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteTicketsOlderThan(final long thresholdTime,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Takes the shared statement; the outer finally gives it back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTicketsOlderThan.acquire();
        _stmt.bindLong(1, thresholdTime);
        try {
          __db.beginTransaction();
          try {
            // The affected row count is dropped; the caller learns only that the delete finished.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteTicketsOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateTicket(final int number, final String card, final int device,
      final String route, final int region, final String vehicleNumber,
      final int vehicleType, final String ticket, final long time,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTicket.acquire();
        // Index 1 is the ticket because SET comes before WHERE in the SQL; indexes 2 to 9 follow
        // the WHERE clause, so time, the last method argument, lands at 9.
        _stmt.bindString(1, ticket);
        _stmt.bindLong(2, number);
        _stmt.bindString(3, card);
        _stmt.bindLong(4, device);
        _stmt.bindString(5, route);
        _stmt.bindLong(6, region);
        _stmt.bindString(7, vehicleNumber);
        _stmt.bindLong(8, vehicleType);
        _stmt.bindLong(9, time);
        try {
          __db.beginTransaction();
          try {
            // Number of rows changed: 0 when no row matches the eight WHERE values, and more than
            // 1 only if several stored rows share all of them.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateTicket.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getTickets(final int region, final String card,
      final Continuation<? super List<BleVCardTicketItemDB>> $completion) {
    // Highest tid first, so rows with tids 3, 7 and 5 come back as 7, 5, 3.
    final String _sql = "SELECT * FROM vcard_ticket WHERE region = ? AND card = ? ORDER BY tid DESC";
    // Takes a pooled query with room for two arguments; it is bound here, outside the callable,
    // and released in the callable's finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    _statement.bindString(_argIndex, card);
    // Given to CoroutinesRoom so that cancelling the calling coroutine can cancel the running
    // query.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BleVCardTicketItemDB>>() {
      @Override
      public List<BleVCardTicketItemDB> call() throws Exception {
        // false means the rows are read straight from the cursor rather than first copied into
        // memory.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Each column position is looked up once by name before the loop; a missing column
          // throws instead of reading a wrong index.
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfCard = CursorUtil.getColumnIndexOrThrow(_cursor, "card");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
          final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "route");
          final int _cursorIndexOfVehicleNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleNumber");
          final int _cursorIndexOfVehicleType = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleType");
          final int _cursorIndexOfTicket = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfTid = CursorUtil.getColumnIndexOrThrow(_cursor, "tid");
          // Sized to the row count up front; when nothing matches, the result is an empty list,
          // not null.
          final List<BleVCardTicketItemDB> _result = new ArrayList<BleVCardTicketItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BleVCardTicketItemDB _item;
            final int _tmpNumber;
            _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
            final String _tmpCard;
            _tmpCard = _cursor.getString(_cursorIndexOfCard);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            final int _tmpDevice;
            _tmpDevice = _cursor.getInt(_cursorIndexOfDevice);
            final String _tmpRoute;
            _tmpRoute = _cursor.getString(_cursorIndexOfRoute);
            final String _tmpVehicleNumber;
            _tmpVehicleNumber = _cursor.getString(_cursorIndexOfVehicleNumber);
            final int _tmpVehicleType;
            _tmpVehicleType = _cursor.getInt(_cursorIndexOfVehicleType);
            final String _tmpTicket;
            _tmpTicket = _cursor.getString(_cursorIndexOfTicket);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpTid;
            _tmpTid = _cursor.getLong(_cursorIndexOfTid);
            // Arguments go in the order number, card, time, device, route, vehicleNumber,
            // vehicleType, ticket, region, tid, the same order as the insert's column list.
            _item = new BleVCardTicketItemDB(_tmpNumber,_tmpCard,_tmpTime,_tmpDevice,_tmpRoute,_tmpVehicleNumber,_tmpVehicleType,_tmpTicket,_tmpRegion,_tmpTid);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor and returns the query to the pool even when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
