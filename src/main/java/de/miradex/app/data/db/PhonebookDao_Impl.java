/*
 * Stores the phonebook in SQLite through Room: phonebook_index holds the entries, and
 * phonebook_meta holds a metadata row that is only ever read back with id 0. Each write method
 * (insertAll, upsertMeta, clear) runs in its own write transaction through CoroutinesRoom.execute.
 * clear empties only phonebook_index and leaves the metadata row in place. Every list query binds
 * its arguments and hands the statement to __queryRows, which maps the rows to PhonebookRowEntity
 * and releases the statement. metaOnce and metaFlow share __readMeta, and metaFlow re-runs its
 * query whenever phonebook_meta is written.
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
public final class PhonebookDao_Impl implements PhonebookDao {
  // The database that every statement, transaction and change notification below goes through.
  private final RoomDatabase __db;

  // Holds one prepared INSERT OR REPLACE statement, which insertAll reuses for each row of the
  // list.
  private final EntityInsertionAdapter<PhonebookRowEntity> __insertionAdapterOfPhonebookRowEntity;

  private final EntityInsertionAdapter<PhonebookMeta> __insertionAdapterOfPhonebookMeta;

  // A single DELETE statement shared across clear calls; each call acquires it and must release
  // it.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PhonebookDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhonebookRowEntity = new EntityInsertionAdapter<PhonebookRowEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL, so an entity built with rowId 0 is not
        // written with the literal key 0. OR REPLACE lets a row that conflicts with an existing
        // one overwrite it instead of failing the batch.
        return "INSERT OR REPLACE INTO `phonebook_index` (`rowId`,`rl100`,`ort`,`telefon`,`mobil`,`fax`,`basa`,`langwahl`,`ortsfunk`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PhonebookRowEntity entity) {
        // Indices follow the column list above: 1 rowId, 2 rl100, 3 ort, then 4 to 9 the optional
        // numbers. Shifting one index misplaces every later column.
        statement.bindLong(1, entity.getRowId());
        // rl100 and ort are bound without a null check, so both are expected to be set on every
        // entity.
        statement.bindString(2, entity.getRl100());
        statement.bindString(3, entity.getOrt());
        // Optional columns go through __bindNullable, which writes SQL NULL for a missing value.
        __bindNullable(statement, 4, entity.getTelefon());
        __bindNullable(statement, 5, entity.getMobil());
        __bindNullable(statement, 6, entity.getFax());
        __bindNullable(statement, 7, entity.getBasa());
        __bindNullable(statement, 8, entity.getLangwahl());
        __bindNullable(statement, 9, entity.getOrtsfunk());
      }
    };
    this.__insertionAdapterOfPhonebookMeta = new EntityInsertionAdapter<PhonebookMeta>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Unlike the index insert, id is bound as given. Since metaOnce and metaFlow read only id
        // = 0, a row stored under another id is never read back, and OR REPLACE makes a second
        // upsert overwrite the first.
        return "INSERT OR REPLACE INTO `phonebook_meta` (`id`,`version`,`totalEntries`,`publishedTs`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PhonebookMeta entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVersion());
        statement.bindLong(3, entity.getTotalEntries());
        // publishedTs is a nullable Double. A null becomes SQL NULL; any other value is stored as
        // REAL and read back by __readMeta as a Double.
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
        // Deletes only index rows. phonebook_meta keeps its row, so metaOnce still returns the
        // last stored metadata after a clear.
        final String _query = "DELETE FROM phonebook_index";
        return _query;
      }
    };
  }

  // Inserts the whole list in one write transaction. If any row throws, endTransaction runs
  // without the success mark and every row of this call is rolled back. An empty list commits an
  // empty transaction.
  @Override
  public Object insertAll(final List<PhonebookRowEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPhonebookRowEntity.insert(rows);
          // Must follow the last insert: endTransaction commits only when this was called and
          // otherwise rolls back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the one metadata row in its own transaction. Changing both tables therefore means
  // separate transactions from insertAll, clear and this method.
  @Override
  public Object upsertMeta(final PhonebookMeta meta, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPhonebookMeta.insert(meta);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Acquires the shared DELETE statement, runs it inside a transaction and releases it in the
  // outer finally, so the statement is handed back even when the delete throws.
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

  // Reads the metadata row once. The result is null when no row with id 0 exists, for example
  // before any upsertMeta.
  @Override
  public Object metaOnce(final Continuation<? super PhonebookMeta> $completion) {
    final String _sql = "SELECT * FROM phonebook_meta WHERE id = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets the running query be cancelled when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PhonebookMeta>() {
      @Override
      @Nullable
      public PhonebookMeta call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readMeta(_cursor);
        } finally {
          _cursor.close();
          // This statement serves one query only, so it is released together with the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the current metadata row, then again after each write to the tables named here. Only
  // phonebook_meta is named, so changes to phonebook_index do not re-emit. Emits null while no id
  // 0 row exists.
  @Override
  public Flow<PhonebookMeta> metaFlow() {
    final String _sql = "SELECT * FROM phonebook_meta WHERE id = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"phonebook_meta"}, new Callable<PhonebookMeta>() {
      @Override
      @Nullable
      public PhonebookMeta call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readMeta(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every emission re-runs the same statement, so it can only be released once the Callable
        // itself is collected, not after each query.
        _statement.release();
      }
    });
  }

  // Ranks matches by three caller-supplied LIKE patterns; the method adds no wildcards itself.
  // exact and prefix are tested against rl100 only, and contains against both rl100 and ort. With
  // exact "AB", prefix "AB%" and contains "%AB%": rl100 "AB" ranks 0, "ABX" ranks 1, and "XAB" or
  // an ort containing "ab" ranks 2. Ties sort by rl100, and at most limit rows are returned.
  @Override
  public Object searchRanked(final String exact, final String prefix, final String contains,
      final int limit, final Continuation<? super List<PhonebookRowEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM phonebook_index\n"
            + "        WHERE rl100 LIKE ? COLLATE NOCASE\n"
            + "           OR rl100 LIKE ? COLLATE NOCASE\n"
            + "           OR rl100 LIKE ? COLLATE NOCASE\n"
            + "           OR ort LIKE ? COLLATE NOCASE\n"
            + "        ORDER BY\n"
            + "          CASE WHEN rl100 LIKE ? COLLATE NOCASE THEN 0\n"
            + "               WHEN rl100 LIKE ? COLLATE NOCASE THEN 1\n"
            + "               ELSE 2 END ASC,\n"
            + "          rl100 ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Seven placeholders, because WHERE and ORDER BY each need their own. exact is bound at 1 and
    // 5, prefix at 2 and 6, contains at 3 and 4 (for rl100 and ort), and limit last at 7.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    _statement.bindString(_argIndex, exact);
    _argIndex = 2;
    _statement.bindString(_argIndex, prefix);
    _argIndex = 3;
    _statement.bindString(_argIndex, contains);
    _argIndex = 4;
    _statement.bindString(_argIndex, contains);
    _argIndex = 5;
    _statement.bindString(_argIndex, exact);
    _argIndex = 6;
    _statement.bindString(_argIndex, prefix);
    _argIndex = 7;
    _statement.bindLong(_argIndex, limit);
    return __queryRows(_statement, $completion);
  }

  // Applies the same pattern q to rl100 and ort. q is used as given, so without % or _ it matches
  // only whole values, ignoring case.
  @Override
  public Object search(final String q, final int limit,
      final Continuation<? super List<PhonebookRowEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM phonebook_index\n"
            + "        WHERE rl100 LIKE ? COLLATE NOCASE OR ort LIKE ? COLLATE NOCASE\n"
            + "        ORDER BY rl100 ASC LIMIT ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, q);
    _argIndex = 2;
    _statement.bindString(_argIndex, q);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    return __queryRows(_statement, $completion);
  }

  // Returns the first limit entries in rl100 order.
  @Override
  public Object all(final int limit,
      final Continuation<? super List<PhonebookRowEntity>> $completion) {
    final String _sql = "SELECT * FROM phonebook_index ORDER BY rl100 ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    return __queryRows(_statement, $completion);
  }

  // Loads the whole table in rl100 order with no LIMIT, so the list grows with the phonebook's
  // size.
  @Override
  public Object allUnlimited(final Continuation<? super List<PhonebookRowEntity>> $completion) {
    final String _sql = "SELECT * FROM phonebook_index ORDER BY rl100 ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryRows(_statement, $completion);
  }

  // Empty because every column maps directly to String, long, int or Double.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Shared runner for all list queries. It executes the bound statement once, maps the rows and
  // releases the statement, so each caller must hand over a freshly acquired statement.
  private Object __queryRows(final RoomSQLiteQuery _statement,
      final Continuation<? super List<PhonebookRowEntity>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PhonebookRowEntity>>() {
      @Override
      @NonNull
      public List<PhonebookRowEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the column order of SELECT * does not matter; a
          // missing column throws.
          final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
          final int _cursorIndexOfRl100 = CursorUtil.getColumnIndexOrThrow(_cursor, "rl100");
          final int _cursorIndexOfOrt = CursorUtil.getColumnIndexOrThrow(_cursor, "ort");
          final int _cursorIndexOfTelefon = CursorUtil.getColumnIndexOrThrow(_cursor, "telefon");
          final int _cursorIndexOfMobil = CursorUtil.getColumnIndexOrThrow(_cursor, "mobil");
          final int _cursorIndexOfFax = CursorUtil.getColumnIndexOrThrow(_cursor, "fax");
          final int _cursorIndexOfBasa = CursorUtil.getColumnIndexOrThrow(_cursor, "basa");
          final int _cursorIndexOfLangwahl = CursorUtil.getColumnIndexOrThrow(_cursor, "langwahl");
          final int _cursorIndexOfOrtsfunk = CursorUtil.getColumnIndexOrThrow(_cursor, "ortsfunk");
          // Sized to the cursor's row count, which for the limited queries is at most limit.
          final List<PhonebookRowEntity> _result = new ArrayList<PhonebookRowEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhonebookRowEntity _item;
            // Arguments follow PhonebookRowEntity's constructor order. Each optional column is
            // checked with isNull, so SQL NULL becomes a Kotlin null.
            _item = new PhonebookRowEntity(
                _cursor.getLong(_cursorIndexOfRowId),
                _cursor.getString(_cursorIndexOfRl100),
                _cursor.getString(_cursorIndexOfOrt),
                _cursor.isNull(_cursorIndexOfTelefon) ? null : _cursor.getString(_cursorIndexOfTelefon),
                _cursor.isNull(_cursorIndexOfMobil) ? null : _cursor.getString(_cursorIndexOfMobil),
                _cursor.isNull(_cursorIndexOfFax) ? null : _cursor.getString(_cursorIndexOfFax),
                _cursor.isNull(_cursorIndexOfBasa) ? null : _cursor.getString(_cursorIndexOfBasa),
                _cursor.isNull(_cursorIndexOfLangwahl) ? null : _cursor.getString(_cursorIndexOfLangwahl),
                _cursor.isNull(_cursorIndexOfOrtsfunk) ? null : _cursor.getString(_cursorIndexOfOrtsfunk));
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

  // Shared by metaOnce and metaFlow. Reads only the first row; an empty cursor gives null, and a
  // NULL publishedTs stays null.
  @Nullable
  private static PhonebookMeta __readMeta(final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
    final int _cursorIndexOfTotalEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "totalEntries");
    final int _cursorIndexOfPublishedTs = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedTs");
    final PhonebookMeta _result;
    if (_cursor.moveToFirst()) {
      final Double _tmpPublishedTs;
      if (_cursor.isNull(_cursorIndexOfPublishedTs)) {
        _tmpPublishedTs = null;
      } else {
        _tmpPublishedTs = _cursor.getDouble(_cursorIndexOfPublishedTs);
      }
      _result = new PhonebookMeta(_cursor.getInt(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfVersion),
          _cursor.getInt(_cursorIndexOfTotalEntries), _tmpPublishedTs);
    } else {
      _result = null;
    }
    return _result;
  }

  // Binds a possibly null String at index, writing SQL NULL instead, since bindString does not
  // accept null.
  private static void __bindNullable(final SupportSQLiteStatement statement, final int index,
      final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }
}
