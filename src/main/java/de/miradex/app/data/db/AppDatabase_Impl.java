/*
 * Implements the Room database that holds two lookup datasets, a phonebook index and an RL100
 * index, each paired with a meta table, and supplies the open helper, schema creation and
 * checking, change tracking and DAO access. createOpenHelper wraps a RoomOpenHelper delegate at
 * schema version 1. Room calls createAllTables on a fresh file, dropAllTables on a destructive
 * migration, and onValidateSchema to compare the on-disk tables with the expected column layouts.
 * onOpen stores the connection and starts the invalidation tracker, which watches the four tables
 * named in createInvalidationTracker. Each DAO is built lazily, once per database instance, by
 * double-checked locking on a volatile field.
 */
package de.miradex.app.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete AppDatabase subclass that Room instantiates; it implements the abstract open-helper,
 * tracker and DAO hooks of RoomDatabase for this schema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached phonebook DAO. It is volatile so the unlocked null check in phonebookDao only sees an
  // instance that was fully published by whichever thread created it.
  private volatile PhonebookDao _phonebookDao;

  // Cached RL100 DAO, guarded the same way as _phonebookDao.
  private volatile Rl100Dao _rl100Dao;

  // The RoomOpenHelper callback carries all schema logic, while the real SQLite helper comes from
  // config.sqliteOpenHelperFactory, so the storage backend is set by the configuration rather than
  // here.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) declares schema version 1. The first hash passed after the delegate is the same
    // value createAllTables writes into room_master_table, so RoomOpenHelper can tell on open
    // whether the stored schema matches this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // rl100 and ort are NOT NULL, and every contact field may be null. rowId autoincrements,
        // so inserted rows never reuse the id of a deleted row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `phonebook_index` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rl100` TEXT NOT NULL, `ort` TEXT NOT NULL, `telefon` TEXT, `mobil` TEXT, `fax` TEXT, `basa` TEXT, `langwahl` TEXT, `ortsfunk` TEXT)");
        // Unlike the index tables, id here is a plain primary key that callers must supply.
        // publishedTs is REAL and nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `phonebook_meta` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `totalEntries` INTEGER NOT NULL, `publishedTs` REAL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `rl100_index` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `abkuerzung` TEXT NOT NULL, `langname` TEXT NOT NULL, `typ` TEXT, `region` TEXT, `notizen` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `rl100_meta` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `totalEntries` INTEGER NOT NULL, `publishedTs` REAL, PRIMARY KEY(`id`))");
        // room_master_table is Room's own bookkeeping table, so it is left out of dropAllTables,
        // clearAllTables and the invalidation tracker.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single row, so running this again
        // overwrites the hash instead of adding a second row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a0ad8c50803027ea039b41655fe72513')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the four entity tables are dropped. Registered callbacks are told about the
        // destructive migration after the drops.
        db.execSQL("DROP TABLE IF EXISTS `phonebook_index`");
        db.execSQL("DROP TABLE IF EXISTS `phonebook_meta`");
        db.execSQL("DROP TABLE IF EXISTS `rl100_index`");
        db.execSQL("DROP TABLE IF EXISTS `rl100_meta`");
        // mCallbacks is read once into a local so the null check and the loop use the same list
        // reference.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Only forwards to the callbacks, because the tables already exist by the time onCreate
      // runs.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored and the tracker set up before user onOpen callbacks run, so
        // those callbacks see a database whose change tracking is already active.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS sync triggers before any migration runs. No FTS table is declared in
        // this schema.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to rebuild after a migration, since this schema declares no FTS tables or views.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the tables in a fixed order: phonebook_index, phonebook_meta, rl100_index,
      // rl100_meta. It returns at the first table whose TableInfo.read result differs from the
      // expected one. For example, if telefon were NOT NULL on disk, the notNull flag would
      // differ, and the result would be false with the phonebook_index message.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsPhonebook = new HashMap<String, TableInfo.Column>(9);
        // Column arguments are name, type affinity, notNull, position in the primary key (1 is the
        // first key column, 0 means not part of the key), and default value.
        _columnsPhonebook.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebook.put("rl100", new TableInfo.Column("rl100", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebook.put("ort", new TableInfo.Column("ort", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebook.put("telefon", new TableInfo.Column("telefon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebook.put("mobil", new TableInfo.Column("mobil", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebook.put("fax", new TableInfo.Column("fax", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebook.put("basa", new TableInfo.Column("basa", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebook.put("langwahl", new TableInfo.Column("langwahl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebook.put("ortsfunk", new TableInfo.Column("ortsfunk", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This table is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhonebook = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhonebook = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhonebook = new TableInfo("phonebook_index", _columnsPhonebook, _foreignKeysPhonebook, _indicesPhonebook);
        final TableInfo _existingPhonebook = TableInfo.read(db, "phonebook_index");
        if (!_infoPhonebook.equals(_existingPhonebook)) {
          // The failure message names the table and its entity class, then prints the expected and
          // found layouts for diagnosis.
          return new RoomOpenHelper.ValidationResult(false, "phonebook_index(de.miradex.app.data.db.PhonebookRowEntity).\n"
                  + " Expected:\n" + _infoPhonebook + "\n"
                  + " Found:\n" + _existingPhonebook);
        }
        final HashMap<String, TableInfo.Column> _columnsPhonebookMeta = new HashMap<String, TableInfo.Column>(4);
        _columnsPhonebookMeta.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebookMeta.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebookMeta.put("totalEntries", new TableInfo.Column("totalEntries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhonebookMeta.put("publishedTs", new TableInfo.Column("publishedTs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhonebookMeta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhonebookMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhonebookMeta = new TableInfo("phonebook_meta", _columnsPhonebookMeta, _foreignKeysPhonebookMeta, _indicesPhonebookMeta);
        final TableInfo _existingPhonebookMeta = TableInfo.read(db, "phonebook_meta");
        if (!_infoPhonebookMeta.equals(_existingPhonebookMeta)) {
          return new RoomOpenHelper.ValidationResult(false, "phonebook_meta(de.miradex.app.data.db.PhonebookMeta).\n"
                  + " Expected:\n" + _infoPhonebookMeta + "\n"
                  + " Found:\n" + _existingPhonebookMeta);
        }
        final HashMap<String, TableInfo.Column> _columnsRl100 = new HashMap<String, TableInfo.Column>(6);
        _columnsRl100.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRl100.put("abkuerzung", new TableInfo.Column("abkuerzung", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRl100.put("langname", new TableInfo.Column("langname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRl100.put("typ", new TableInfo.Column("typ", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRl100.put("region", new TableInfo.Column("region", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRl100.put("notizen", new TableInfo.Column("notizen", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRl100 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRl100 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRl100 = new TableInfo("rl100_index", _columnsRl100, _foreignKeysRl100, _indicesRl100);
        final TableInfo _existingRl100 = TableInfo.read(db, "rl100_index");
        if (!_infoRl100.equals(_existingRl100)) {
          return new RoomOpenHelper.ValidationResult(false, "rl100_index(de.miradex.app.data.db.Rl100RowEntity).\n"
                  + " Expected:\n" + _infoRl100 + "\n"
                  + " Found:\n" + _existingRl100);
        }
        final HashMap<String, TableInfo.Column> _columnsRl100Meta = new HashMap<String, TableInfo.Column>(4);
        _columnsRl100Meta.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRl100Meta.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRl100Meta.put("totalEntries", new TableInfo.Column("totalEntries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRl100Meta.put("publishedTs", new TableInfo.Column("publishedTs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRl100Meta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRl100Meta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRl100Meta = new TableInfo("rl100_meta", _columnsRl100Meta, _foreignKeysRl100Meta, _indicesRl100Meta);
        final TableInfo _existingRl100Meta = TableInfo.read(db, "rl100_meta");
        if (!_infoRl100Meta.equals(_existingRl100Meta)) {
          return new RoomOpenHelper.ValidationResult(false, "rl100_meta(de.miradex.app.data.db.Rl100Meta).\n"
                  + " Expected:\n" + _infoRl100Meta + "\n"
                  + " Found:\n" + _existingRl100Meta);
        }
        // Reached only when all four tables match their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a0ad8c50803027ea039b41655fe72513", "f867dfc0dce8fd6a671a0f7ba4dfc31b");
    // The database file name comes from config.name, and the RoomOpenHelper built above becomes
    // the SQLite callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views. The tracker
    // watches the four tables by name.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "phonebook_index","phonebook_meta","rl100_index","rl100_meta");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the deletes, checkpoint and VACUUM below can be
    // slow.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `phonebook_index`");
      _db.execSQL("DELETE FROM `phonebook_meta`");
      _db.execSQL("DELETE FROM `rl100_index`");
      _db.execSQL("DELETE FROM `rl100_meta`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so a failed delete rolls back. The WAL checkpoint then
      // writes the deletions into the main file before VACUUM reclaims the space.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller still holds an outer transaction,
      // endTransaction only closes the nested one, so the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type converters its implementation reports it needs, so Room
  // can check them against the registered converters.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PhonebookDao.class, PhonebookDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(Rl100Dao.class, Rl100Dao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist at schema version 1, so the set stays empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are defined, so the list is empty.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PhonebookDao phonebookDao() {
    // Fast path without the lock once the DAO exists. Inside the lock the null check is repeated,
    // so two racing threads still create only one PhonebookDao_Impl.
    if (_phonebookDao != null) {
      return _phonebookDao;
    } else {
      synchronized(this) {
        if(_phonebookDao == null) {
          _phonebookDao = new PhonebookDao_Impl(this);
        }
        return _phonebookDao;
      }
    }
  }

  @Override
  public Rl100Dao rl100Dao() {
    // Same double-checked lazy creation as phonebookDao, locking on this database instance.
    if (_rl100Dao != null) {
      return _rl100Dao;
    } else {
      synchronized(this) {
        if(_rl100Dao == null) {
          _rl100Dao = new Rl100Dao_Impl(this);
        }
        return _rl100Dao;
      }
    }
  }
}
