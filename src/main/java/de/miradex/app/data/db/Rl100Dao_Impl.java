/*
 * Keeps the rl100 entries in SQLite through Room: rl100_index holds the rows, and rl100_meta holds
 * a metadata row that is only read back with id 0. insertAll, upsertMeta and clear each run in
 * their own write transaction, and clear removes only index rows. List queries bind their
 * arguments and run through __queryRows. byAbk uses the same row mapper, __readRows, but keeps
 * only the first row. metaOnce and metaFlow share __readMeta, and metaFlow re-queries after every
 * write to rl100_meta.
 */
package de.miradex.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class Rl100Dao_Impl implements Rl100Dao {
  // The database behind every statement, transaction and invalidation in this class.
  private final RoomDatabase __db;

  // Prepared INSERT OR REPLACE for rl100_index, reused for each row of insertAll.
  private final EntityInsertionAdapter<Rl100RowEntity> __insertionAdapterOfRl100RowEntity;

  private final EntityInsertionAdapter<Rl100Meta> __insertionAdapterOfRl100Meta;

  // Shared DELETE statement for clear, acquired and released around each call.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public Rl100Dao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRl100RowEntity = new EntityInsertionAdapter<Rl100RowEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) makes a rowId of 0 into NULL, so entities with rowId 0 are not written with
        // key 0. OR REPLACE makes a conflicting row overwrite the existing one.
        return "INSERT OR REPLACE INTO `rl100_index` (`rowId`,`abkuerzung`,`langname`,`typ`,`region`,`notizen`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Rl100RowEntity entity) {
        // Bind indices follow the column list: 1 rowId, 2 abkuerzung, 3 langname, 4 typ, 5 region,
        // 6 notizen.
        statement.bindLong(1, entity.getRowId());
        // abkuerzung and langname are bound without a null check, so every entity needs both.
        statement.bindString(2, entity.getAbkuerzung());
        statement.bindString(3, entity.getLangname());
        __bindNullable(statement, 4, entity.getTyp());
        __bindNullable(statement, 5, entity.getRegion());
        __bindNullable(statement, 6, entity.getNotizen());
      }
    };
    this.__insertionAdapterOfRl100Meta = new EntityInsertionAdapter<Rl100Meta>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // id is bound as stored, and metaOnce and metaFlow only read id 0. OR REPLACE lets each
        // upsert overwrite the previous row with the same id.
        return "INSERT OR REPLACE INTO `rl100_meta` (`id`,`version`,`totalEntries`,`publishedTs`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Rl100Meta entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVersion());
        statement.bindLong(3, entity.getTotalEntries());
        // A null publishedTs is stored as SQL NULL; any other value is stored as REAL.
        if (entity.getPublishedTs() == null) {
          statement.bindNull(4);
        } else {
          statement.bindDouble(4, entity.getPublishedTs());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only index rows are deleted; rl100_meta is left untouched.
        final String _query = "DELETE FROM rl100_index";
        return _query;
      }
    };
  }

  // All rows go in one transaction, so an insert that throws rolls back every row of this call and
  // nothing stays half-written.
  @Override
  public Object insertAll(final List<Rl100RowEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRl100RowEntity.insert(rows);
          // Without this mark, endTransaction rolls the inserts back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the metadata row in a transaction of its own, separate from insertAll and clear.
  @Override
  public Object upsertMeta(final Rl100Meta meta, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRl100Meta.insert(meta);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The outer finally returns the shared statement even if the delete or the transaction fails.
  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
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
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns null when rl100_meta has no row with id 0.
  @Override
  public Object metaOnce(final Continuation<? super Rl100Meta> $completion) {
    final String _sql = "SELECT * FROM rl100_meta WHERE id = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Rl100Meta>() {
      @Override
      @Nullable
      public Rl100Meta call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readMeta(_cursor);
        } finally {
          _cursor.close();
          // Single-use statement, released together with the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits on collection and again after each write to rl100_meta only; changes to rl100_index do
  // not trigger it.
  @Override
  public Flow<Rl100Meta> metaFlow() {
    final String _sql = "SELECT * FROM rl100_meta WHERE id = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"rl100_meta"}, new Callable<Rl100Meta>() {
      @Override
      @Nullable
      public Rl100Meta call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readMeta(_cursor);
        } finally {
          _cursor.close();
        }
      }

      // The statement is re-run for every emission, so it is freed only when the Callable is
      // garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Exact lookup: = with COLLATE NOCASE compares the whole value ignoring ASCII case, and unlike
  // the LIKE queries, % or _ in abk are literal. abk "ffu" finds "FFU". Returns null when nothing
  // matches; if several rows match, LIMIT 1 without ORDER BY leaves which one is returned
  // undefined.
  @Override
  public Object byAbk(final String abk, final Continuation<? super Rl100RowEntity> $completion) {
    final String _sql = "SELECT * FROM rl100_index WHERE abkuerzung = ? COLLATE NOCASE LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, abk);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Rl100RowEntity>() {
      @Override
      @Nullable
      public Rl100RowEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Rl100RowEntity> _rows = __readRows(_cursor);
          // __readRows builds a full list, but only its first element is returned, and an empty
          // list maps to null.
          return _rows.isEmpty() ? null : _rows.get(0);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Matches the same pattern q against four columns without ranking. q is used as given, so the
  // caller supplies any wildcards; rows sort by abkuerzung, with at most limit results.
  @Override
  public Object search(final String q, final int limit,
      final Continuation<? super List<Rl100RowEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM rl100_index\n"
            + "        WHERE abkuerzung LIKE ? COLLATE NOCASE\n"
            + "           OR langname LIKE ? COLLATE NOCASE\n"
            + "           OR region LIKE ? COLLATE NOCASE\n"
            + "           OR typ LIKE ? COLLATE NOCASE\n"
            + "        ORDER BY abkuerzung ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Five placeholders: q four times, once per column, then limit last.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, q);
    _argIndex = 2;
    _statement.bindString(_argIndex, q);
    _argIndex = 3;
    _statement.bindString(_argIndex, q);
    _argIndex = 4;
    _statement.bindString(_argIndex, q);
    _argIndex = 5;
    _statement.bindLong(_argIndex, limit);
    return __queryRows(_statement, $completion);
  }

  // COLLATE binds tighter than ||, and || binds tighter than LIKE, so the first condition is
  // abkuerzung LIKE (q || '%'), a prefix match, while typ and region compare against q as given.
  // With q "FF", abkuerzung "FF" and "FFU" both match, but typ or region match only when equal to
  // "ff" ignoring case, unless q holds wildcards.
  @Override
  public Object searchStations(final String q, final int limit,
      final Continuation<? super List<Rl100RowEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM rl100_index\n"
            + "        WHERE (abkuerzung LIKE ? COLLATE NOCASE || '%')\n"
            + "           OR (typ LIKE ? COLLATE NOCASE)\n"
            + "           OR (region LIKE ? COLLATE NOCASE)\n"
            + "        ORDER BY abkuerzung ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Four placeholders: q for each of the three conditions, then limit fourth.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, q);
    _argIndex = 2;
    _statement.bindString(_argIndex, q);
    _argIndex = 3;
    _statement.bindString(_argIndex, q);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    return __queryRows(_statement, $completion);
  }

  // Returns the first limit rows in abkuerzung order.
  @Override
  public Object all(final int limit,
      final Continuation<? super List<Rl100RowEntity>> $completion) {
    final String _sql = "SELECT * FROM rl100_index ORDER BY abkuerzung ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    return __queryRows(_statement, $completion);
  }

  // No type converters are needed, since every column is a String, long, int or Double.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Runs a bound list statement once, maps it with __readRows and releases it, so each caller must
  // pass a newly acquired statement.
  private Object __queryRows(final RoomSQLiteQuery _statement,
      final Continuation<? super List<Rl100RowEntity>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Rl100RowEntity>>() {
      @Override
      @NonNull
      public List<Rl100RowEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readRows(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Shared by __queryRows and byAbk. Column indices are found by name, so the order of SELECT * is
  // irrelevant, and isNull checks turn SQL NULL in typ, region and notizen into null.
  @NonNull
  private static List<Rl100RowEntity> __readRows(final Cursor _cursor) {
    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
    final int _cursorIndexOfAbkuerzung = CursorUtil.getColumnIndexOrThrow(_cursor, "abkuerzung");
    final int _cursorIndexOfLangname = CursorUtil.getColumnIndexOrThrow(_cursor, "langname");
    final int _cursorIndexOfTyp = CursorUtil.getColumnIndexOrThrow(_cursor, "typ");
    final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
    final int _cursorIndexOfNotizen = CursorUtil.getColumnIndexOrThrow(_cursor, "notizen");
    final List<Rl100RowEntity> _result = new ArrayList<Rl100RowEntity>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Rl100RowEntity _item;
      _item = new Rl100RowEntity(
          _cursor.getLong(_cursorIndexOfRowId),
          _cursor.getString(_cursorIndexOfAbkuerzung),
          _cursor.getString(_cursorIndexOfLangname),
          _cursor.isNull(_cursorIndexOfTyp) ? null : _cursor.getString(_cursorIndexOfTyp),
          _cursor.isNull(_cursorIndexOfRegion) ? null : _cursor.getString(_cursorIndexOfRegion),
          _cursor.isNull(_cursorIndexOfNotizen) ? null : _cursor.getString(_cursorIndexOfNotizen));
      _result.add(_item);
    }
    return _result;
  }

  // Used by metaOnce and metaFlow. The first row becomes an Rl100Meta, an empty cursor gives null,
  // and publishedTs stays null when the column is NULL.
  @Nullable
  private static Rl100Meta __readMeta(final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfTotalEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "totalEntries");
    final int _cursorIndexOfPublishedTs = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedTs");
    final Rl100Meta _result;
    if (_cursor.moveToFirst()) {
      final Double _tmpPublishedTs;
      if (_cursor.isNull(_cursorIndexOfPublishedTs)) {
        _tmpPublishedTs = null;
      } else {
        _tmpPublishedTs = _cursor.getDouble(_cursorIndexOfPublishedTs);
      }
      _result = new Rl100Meta(_cursor.getInt(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfVersion),
          _cursor.getInt(_cursorIndexOfTotalEntries), _tmpPublishedTs);
    } else {
      _result = null;
    }
    return _result;
  }

  // Writes SQL NULL for a null value, since bindString does not accept null.
  private static void __bindNullable(final SupportSQLiteStatement statement, final int index,
      final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }
}
