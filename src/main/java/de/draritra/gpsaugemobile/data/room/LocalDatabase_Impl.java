/*
 * Implements the Room database for the backlog tables. It creates, validates, drops and clears six
 * SQLite tables and hands out one DAO object per backlog type. createOpenHelper wires a
 * RoomOpenHelper delegate into the configured SQLite helper factory, so table creation on first
 * open, schema checks on later opens and destructive drops all go through that delegate.
 * createInvalidationTracker tells Room which tables observers may watch, and clearAllTables
 * empties all of them in one transaction. DAO getters create their instances lazily under a lock
 * and share them for the life of this database object.
 */
package de.draritra.gpsaugemobile.data.room;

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

import app.backlog.DiagnosticBacklogDao;
import app.backlog.DoiInBacklogDao;
import app.backlog.DoiOutBacklogDao;
import app.backlog.GatewayBacklogDao;
import app.backlog.LocationBacklogDao;
import app.backlog.RoomDiagnosticBacklogDao;
import app.backlog.RoomDoiInBacklogDao;
import app.backlog.RoomDoiOutBacklogDao;
import app.backlog.RoomGatewayBacklogDao;
import app.backlog.RoomLocationBacklogDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room loads this class by name for {@link LocalDatabase}. Schema version 6, as Migration1To2 ...
 * Migration5To6 leave it: location_backlog of version 1, then diagnostic_backlog, internal_log,
 * doi_in_backlog, doi_out_backlog (with counter) and gateway_backlog.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalDatabase_Impl extends LocalDatabase {
  // Each DAO field starts null and is filled once by its getter. volatile makes a DAO built on one
  // thread visible to readers on another without taking the lock.
  private volatile DiagnosticBacklogDao _diagnosticBacklogDao;

  private volatile DoiInBacklogDao _doiInBacklogDao;

  private volatile DoiOutBacklogDao _doiOutBacklogDao;

  private volatile GatewayBacklogDao _gatewayBacklogDao;

  private volatile LocationBacklogDao _locationBacklogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate's argument 6 is the schema version. A stored version below it makes Room look
    // for a migration path before opening. IDENTITY_HASH is passed twice, as the expected hash and
    // the legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // location_backlog is keyed by timestamp alone, so two rows with the same timestamp
        // collide whatever their device-id. The hyphenated device-id column needs the backquotes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `location_backlog` (`device-id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `speed` REAL NOT NULL, `orientation` REAL NOT NULL, `height` REAL NOT NULL, `satellites` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `info` INTEGER NOT NULL, `mileage` REAL NOT NULL, PRIMARY KEY(`timestamp`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `diagnostic_backlog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jwt` TEXT NOT NULL, `time` INTEGER NOT NULL, `values` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `internal_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` TEXT NOT NULL, `message` TEXT NOT NULL)");
        // doi_in_backlog uses message_id as its key instead of an autoincrement id, so a message
        // id seen twice collides on the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `doi_in_backlog` (`message_id` INTEGER NOT NULL, `service_id` INTEGER NOT NULL, `data` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`message_id`))");
        // counter is the only column with a default, so an insert that omits it stores 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `doi_out_backlog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `service` TEXT NOT NULL, `data` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `counter` INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `gateway_backlog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `valid_until` INTEGER NOT NULL, `data` BLOB NOT NULL)");
        // room_master_table keeps the identity hash written here. Later opens compare it with
        // IDENTITY_HASH to detect a schema that changed without a new version.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '049d15b99dd4efd88f9bdb43e1d51c39')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Used when Room rebuilds the schema instead of migrating. Every table, including
        // internal_log, is dropped and its rows are lost, after which each callback is told of the
        // destructive migration.
        db.execSQL("DROP TABLE IF EXISTS `location_backlog`");
        db.execSQL("DROP TABLE IF EXISTS `diagnostic_backlog`");
        db.execSQL("DROP TABLE IF EXISTS `internal_log`");
        db.execSQL("DROP TABLE IF EXISTS `doi_in_backlog`");
        db.execSQL("DROP TABLE IF EXISTS `doi_out_backlog`");
        db.execSQL("DROP TABLE IF EXISTS `gateway_backlog`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // Runs after createAllTables on a fresh database, so registered callbacks can act on the
        // newly created tables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set up before callbacks run, so a callback
        // that queries or writes already works on a fully opened database.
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
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes Room's FTS sync triggers before migrating. None of the tables declared here is
        // an FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each map lists what the entity expects: type, not-null, and primary-key position (1 for
        // the key column, 0 otherwise), with no default value. Validation stops at the first table
        // that differs.
        final HashMap<String, TableInfo.Column> _columnsLocationBacklog = new HashMap<String, TableInfo.Column>(10);
        _columnsLocationBacklog.put("device-id", new TableInfo.Column("device-id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationBacklog.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationBacklog.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationBacklog.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationBacklog.put("orientation", new TableInfo.Column("orientation", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationBacklog.put("height", new TableInfo.Column("height", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationBacklog.put("satellites", new TableInfo.Column("satellites", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // timestamp carries position 1, matching PRIMARY KEY(`timestamp`) in createAllTables.
        // Changing the key on only one side makes validation fail on open.
        _columnsLocationBacklog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationBacklog.put("info", new TableInfo.Column("info", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocationBacklog.put("mileage", new TableInfo.Column("mileage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _locationBacklog = validate(db, "location_backlog", _columnsLocationBacklog);
        if (!_locationBacklog.isValid) {
          return _locationBacklog;
        }
        final HashMap<String, TableInfo.Column> _columnsDiagnosticBacklog = new HashMap<String, TableInfo.Column>(4);
        _columnsDiagnosticBacklog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticBacklog.put("jwt", new TableInfo.Column("jwt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticBacklog.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticBacklog.put("values", new TableInfo.Column("values", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _diagnosticBacklog = validate(db, "diagnostic_backlog", _columnsDiagnosticBacklog);
        if (!_diagnosticBacklog.isValid) {
          return _diagnosticBacklog;
        }
        // internal_log has no DAO getter in this class, yet it is created, validated, tracked and
        // cleared like the other tables.
        final HashMap<String, TableInfo.Column> _columnsInternalLog = new HashMap<String, TableInfo.Column>(3);
        _columnsInternalLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalLog.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalLog.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _internalLog = validate(db, "internal_log", _columnsInternalLog);
        if (!_internalLog.isValid) {
          return _internalLog;
        }
        final HashMap<String, TableInfo.Column> _columnsDoiInBacklog = new HashMap<String, TableInfo.Column>(4);
        _columnsDoiInBacklog.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDoiInBacklog.put("service_id", new TableInfo.Column("service_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDoiInBacklog.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDoiInBacklog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _doiInBacklog = validate(db, "doi_in_backlog", _columnsDoiInBacklog);
        if (!_doiInBacklog.isValid) {
          return _doiInBacklog;
        }
        final HashMap<String, TableInfo.Column> _columnsDoiOutBacklog = new HashMap<String, TableInfo.Column>(5);
        _columnsDoiOutBacklog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDoiOutBacklog.put("service", new TableInfo.Column("service", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDoiOutBacklog.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDoiOutBacklog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDoiOutBacklog.put("counter", new TableInfo.Column("counter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _doiOutBacklog = validate(db, "doi_out_backlog", _columnsDoiOutBacklog);
        if (!_doiOutBacklog.isValid) {
          return _doiOutBacklog;
        }
        final HashMap<String, TableInfo.Column> _columnsGatewayBacklog = new HashMap<String, TableInfo.Column>(4);
        _columnsGatewayBacklog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGatewayBacklog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGatewayBacklog.put("valid_until", new TableInfo.Column("valid_until", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGatewayBacklog.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The last table's result is returned as is, valid or not, so a fully matching schema
        // yields the valid result from gateway_backlog.
        return validate(db, "gateway_backlog", _columnsGatewayBacklog);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The database file name comes from config.name. The SQLite helper is whatever factory the
    // builder configured, with the RoomOpenHelper callback attached.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Compares one table as the database holds it with the columns the entity expects (no foreign
   * keys or indices in this schema).
   */
  private static RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase db, String tableName,
      HashMap<String, TableInfo.Column> columns) {
    final TableInfo _info = new TableInfo(tableName, columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
    // TableInfo.read describes the table as the file really holds it. On a mismatch the message
    // shows the expected and found descriptions side by side.
    final TableInfo _existing = TableInfo.read(db, tableName);
    if (!_info.equals(_existing)) {
      return new RoomOpenHelper.ValidationResult(false, tableName + "(" + tableName + ").\n"
              + " Expected:\n" + _info + "\n"
              + " Found:\n" + _existing);
    }
    return new RoomOpenHelper.ValidationResult(true, null);
  }

  // createAllTables inserts this same string into room_master_table, so the two must stay equal.
  private static final String IDENTITY_HASH = "049d15b99dd4efd88f9bdb43e1d51c39";

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so observers can register only for the six table names
    // listed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "location_backlog","diagnostic_backlog","internal_log","doi_in_backlog","doi_out_backlog","gateway_backlog");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless main-thread queries were allowed, since the deletes and
    // VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction. If any fails, setTransactionSuccessful is skipped
      // and endTransaction rolls every table back.
      super.beginTransaction();
      // DELETE without WHERE keeps the AUTOINCREMENT state in sqlite_sequence, so new ids continue
      // after the highest ever used. For example, after ids up to 57 the next insert gets 58.
      _db.execSQL("DELETE FROM `location_backlog`");
      _db.execSQL("DELETE FROM `diagnostic_backlog`");
      _db.execSQL("DELETE FROM `internal_log`");
      _db.execSQL("DELETE FROM `doi_in_backlog`");
      _db.execSQL("DELETE FROM `doi_out_backlog`");
      _db.execSQL("DELETE FROM `gateway_backlog`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint writes the WAL back into the main file before VACUUM compacts it. VACUUM is
      // skipped while an outer transaction is still open, because SQLite refuses to vacuum inside
      // one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its Room implementation declares. Room
    // checks these against the converters given to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DiagnosticBacklogDao.class, RoomDiagnosticBacklogDao.getDependencies());
    _typeConvertersMap.put(DoiInBacklogDao.class, RoomDoiInBacklogDao.getDependencies());
    _typeConvertersMap.put(DoiOutBacklogDao.class, RoomDoiOutBacklogDao.getDependencies());
    _typeConvertersMap.put(GatewayBacklogDao.class, RoomGatewayBacklogDao.getDependencies());
    _typeConvertersMap.put(LocationBacklogDao.class, RoomLocationBacklogDao.getDependencies());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto migrations are declared, so version upgrades depend only on
    // migrations passed to the builder.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DiagnosticBacklogDao getDiagnosticBacklogDao() {
    // Double-checked creation: the unlocked read serves the common case, and the second check
    // inside synchronized keeps two threads from building separate DAOs.
    if (_diagnosticBacklogDao != null) {
      return _diagnosticBacklogDao;
    } else {
      synchronized(this) {
        if(_diagnosticBacklogDao == null) {
          // The DAO receives this database, so its queries run through this object.
          _diagnosticBacklogDao = new RoomDiagnosticBacklogDao(this);
        }
        return _diagnosticBacklogDao;
      }
    }
  }

  @Override
  public DoiInBacklogDao getDoiInBacklogDao() {
    // Same lazy, locked creation as the diagnostic getter, giving one RoomDoiInBacklogDao per
    // database instance.
    if (_doiInBacklogDao != null) {
      return _doiInBacklogDao;
    } else {
      synchronized(this) {
        if(_doiInBacklogDao == null) {
          _doiInBacklogDao = new RoomDoiInBacklogDao(this);
        }
        return _doiInBacklogDao;
      }
    }
  }

  @Override
  public DoiOutBacklogDao getDoiOutBacklogDao() {
    // Locked creation again, so concurrent first calls still share a single RoomDoiOutBacklogDao.
    if (_doiOutBacklogDao != null) {
      return _doiOutBacklogDao;
    } else {
      synchronized(this) {
        if(_doiOutBacklogDao == null) {
          _doiOutBacklogDao = new RoomDoiOutBacklogDao(this);
        }
        return _doiOutBacklogDao;
      }
    }
  }

  @Override
  public GatewayBacklogDao getGatewayBacklogDao() {
    // After the first call, readers take the unlocked path and get the same RoomGatewayBacklogDao.
    if (_gatewayBacklogDao != null) {
      return _gatewayBacklogDao;
    } else {
      synchronized(this) {
        if(_gatewayBacklogDao == null) {
          _gatewayBacklogDao = new RoomGatewayBacklogDao(this);
        }
        return _gatewayBacklogDao;
      }
    }
  }

  @Override
  public LocationBacklogDao getLocationBacklogDao() {
    // Built at most once under the database's monitor, then returned without locking.
    if (_locationBacklogDao != null) {
      return _locationBacklogDao;
    } else {
      synchronized(this) {
        if(_locationBacklogDao == null) {
          _locationBacklogDao = new RoomLocationBacklogDao(this);
        }
        return _locationBacklogDao;
      }
    }
  }
}
