/*
 * Builds and checks the SQLite file behind the app's local store, and hands out one instance of
 * each DAO. createOpenHelper wraps a delegate that Room's open helper drives: createAllTables runs
 * on a fresh file, onValidateSchema compares each existing table with the columns the entities
 * expect, and onOpen records the opened database and starts the invalidation tracker before any
 * registered callbacks run. The column maps in onValidateSchema repeat the layouts of the CREATE
 * constants by hand, so both must change together. Each DAO getter builds its implementation on
 * first use against this database and caches it in a volatile field.
 */
package com.mimetia.sos.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.mimetia.sos.data.local.dao.PatientDao;
import com.mimetia.sos.data.local.dao.PatientDao_Impl;
import com.mimetia.sos.data.local.dao.ProfileDao;
import com.mimetia.sos.data.local.dao.ProfileDao_Impl;
import com.mimetia.sos.data.local.dao.SyncQueueDao;
import com.mimetia.sos.data.local.dao.SyncQueueDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room-backed implementation of AppDatabase (schema version 1), hand-kept like the DAO impls.
 * Room.databaseBuilder loads it by name. The CREATE TABLE statements must match the columns the
 * DAO impls bind and read; the identity hash is the MD5 of the three statements, so any change to
 * them needs a new hash and a migration.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // localId is the only key and is AUTOINCREMENT, so SQLite never hands out a deleted localId
  // again. Every other column is NOT NULL, so the DAO must bind a value for each entity field.
  static final String CREATE_PATIENTS = "CREATE TABLE IF NOT EXISTS `patients_local` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `name` TEXT NOT NULL, `fatherName` TEXT NOT NULL, `familyName` TEXT NOT NULL, `age` TEXT NOT NULL, `gender` TEXT NOT NULL, `phone` TEXT NOT NULL, `idNumber` TEXT NOT NULL, `address` TEXT NOT NULL, `ambulanceType` TEXT NOT NULL, `fromCity` TEXT NOT NULL, `toCity` TEXT NOT NULL, `price` REAL NOT NULL, `paymentType` TEXT NOT NULL, `allergy` TEXT NOT NULL, `chronicDiseases` TEXT NOT NULL, `medications` TEXT NOT NULL, `caseNature` TEXT NOT NULL, `caseDescription` TEXT NOT NULL, `awareness` TEXT NOT NULL, `breathing` TEXT NOT NULL, `pulseStatus` TEXT NOT NULL, `bloodPressure` TEXT NOT NULL, `pulse` TEXT NOT NULL, `temperature` TEXT NOT NULL, `oxygen` TEXT NOT NULL, `bloodSugar` TEXT NOT NULL, `transferTo` TEXT NOT NULL, `notes` TEXT NOT NULL, `receiptNumber` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, `updatedAtLocal` INTEGER NOT NULL)";

  // With an AUTOINCREMENT id, ordering by id follows insertion order, which
  // SyncQueueDao_Impl.getAll relies on. createdAt is an INTEGER here, unlike the text createdAt in
  // patients_local.
  static final String CREATE_SYNC_QUEUE = "CREATE TABLE IF NOT EXISTS `sync_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action` TEXT NOT NULL, `localId` INTEGER NOT NULL, `payload` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)";

  // id is a plain primary key without AUTOINCREMENT, so each row keeps the id the caller supplies.
  // ProfileDao_Impl's INSERT OR REPLACE depends on this key to overwrite an earlier copy.
  static final String CREATE_PROFILES = "CREATE TABLE IF NOT EXISTS `profiles_local` (`id` INTEGER NOT NULL, `label` TEXT NOT NULL, `idNumber` TEXT NOT NULL, `phone` TEXT NOT NULL, `bloodType` TEXT NOT NULL, `allergies` TEXT NOT NULL, `chronicDiseases` TEXT NOT NULL, `medications` TEXT NOT NULL, PRIMARY KEY(`id`))";

  // Built on the first call to patientDao. It is volatile so that a thread taking the unlocked
  // fast path still sees a fully constructed instance.
  private volatile PatientDao _patientDao;

  // Cached the same way as _patientDao, by syncQueueDao.
  private volatile SyncQueueDao _syncQueueDao;

  // Cached the same way as _patientDao, by profileDao.
  private volatile ProfileDao _profileDao;

  // Room calls this once, when the database is first needed. It returns the helper that opens the
  // file named in config and sends create, open and validation events to the delegate below.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 given to the delegate is the schema version. The hash passed after the delegate must
    // equal the one createAllTables stores in room_master_table, or opening an existing file
    // fails.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // This runs only for a file with no schema yet. IF NOT EXISTS keeps a repeated run
        // harmless.
        db.execSQL(CREATE_PATIENTS);
        db.execSQL(CREATE_SYNC_QUEUE);
        db.execSQL(CREATE_PROFILES);
        // room_master_table holds the identity hash, which Room reads back on each open to confirm
        // that the file matches this schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps this to a single row however often it runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b380a0b12c1aab1929c0405a82e737f')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Room calls this when it rebuilds the schema destructively instead of migrating. Only
        // these three tables are dropped before the callbacks are told through
        // onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `patients_local`");
        db.execSQL("DROP TABLE IF EXISTS `sync_queue`");
        db.execSQL("DROP TABLE IF EXISTS `profiles_local`");
        // The list is read into a local first, and it is null when no callbacks were registered.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // This runs right after createAllTables on a new file, so callbacks can seed data into
        // tables that already exist.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase must be set before internalInitInvalidationTracker and before the callbacks,
        // since both work on the database that was just opened.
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
        // Room's standard preparation step, run before any migration starts.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Compares each table found in the file with the columns the entities expect.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each Column gives the name, type affinity, not-null flag, position in the primary key (0
        // means not part of it) and default value. This map must mirror CREATE_PATIENTS exactly,
        // including its 34 columns.
        final HashMap<String, TableInfo.Column> _columnsPatientsLocal = new HashMap<String, TableInfo.Column>(34);
        _columnsPatientsLocal.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("fatherName", new TableInfo.Column("fatherName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("familyName", new TableInfo.Column("familyName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("age", new TableInfo.Column("age", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("gender", new TableInfo.Column("gender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("idNumber", new TableInfo.Column("idNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("ambulanceType", new TableInfo.Column("ambulanceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("fromCity", new TableInfo.Column("fromCity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("toCity", new TableInfo.Column("toCity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("price", new TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("paymentType", new TableInfo.Column("paymentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("allergy", new TableInfo.Column("allergy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("chronicDiseases", new TableInfo.Column("chronicDiseases", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("medications", new TableInfo.Column("medications", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("caseNature", new TableInfo.Column("caseNature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("caseDescription", new TableInfo.Column("caseDescription", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("awareness", new TableInfo.Column("awareness", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("breathing", new TableInfo.Column("breathing", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("pulseStatus", new TableInfo.Column("pulseStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("bloodPressure", new TableInfo.Column("bloodPressure", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("pulse", new TableInfo.Column("pulse", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("temperature", new TableInfo.Column("temperature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("oxygen", new TableInfo.Column("oxygen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("bloodSugar", new TableInfo.Column("bloodSugar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("transferTo", new TableInfo.Column("transferTo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("receiptNumber", new TableInfo.Column("receiptNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("syncStatus", new TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatientsLocal.put("updatedAtLocal", new TableInfo.Column("updatedAtLocal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The first table that fails ends validation, and its result carries the expected and
        // found layouts for the error.
        final RoomOpenHelper.ValidationResult _resultPatients = check(db, "patients_local", _columnsPatientsLocal);
        if (!_resultPatients.isValid) {
          return _resultPatients;
        }
        // For example, a file whose sync_queue.createdAt were TEXT instead of INTEGER would fail
        // here, with a message naming sync_queue.
        final HashMap<String, TableInfo.Column> _columnsSyncQueue = new HashMap<String, TableInfo.Column>(6);
        _columnsSyncQueue.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncQueue.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncQueue.put("localId", new TableInfo.Column("localId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncQueue.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncQueue.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncQueue.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultQueue = check(db, "sync_queue", _columnsSyncQueue);
        if (!_resultQueue.isValid) {
          return _resultQueue;
        }
        // profiles_local is checked last, so its result is returned as is; id is marked as
        // primary-key position 1 even though it has no AUTOINCREMENT.
        final HashMap<String, TableInfo.Column> _columnsProfilesLocal = new HashMap<String, TableInfo.Column>(8);
        _columnsProfilesLocal.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilesLocal.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilesLocal.put("idNumber", new TableInfo.Column("idNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilesLocal.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilesLocal.put("bloodType", new TableInfo.Column("bloodType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilesLocal.put("allergies", new TableInfo.Column("allergies", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilesLocal.put("chronicDiseases", new TableInfo.Column("chronicDiseases", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilesLocal.put("medications", new TableInfo.Column("medications", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        return check(db, "profiles_local", _columnsProfilesLocal);
      }
    }, "2b380a0b12c1aab1929c0405a82e737f");
    // The file name comes from the builder (AppDatabase.get passes "mimetia_local.db"), and the
    // helper factory comes from the same config.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the expected TableInfo with no foreign keys or indices and compares it with what
  // TableInfo.read finds in the file. Any difference in a column's name, type, nullability or key
  // position makes the result invalid.
  private static RoomOpenHelper.ValidationResult check(final SupportSQLiteDatabase db,
      final String table, final HashMap<String, TableInfo.Column> columns) {
    final TableInfo _info = new TableInfo(table, columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
    final TableInfo _existing = TableInfo.read(db, table);
    if (!_info.equals(_existing)) {
      // The message starts with the table name and prints both layouts, for example "sync_queue\n
      // Expected:..." followed by the found layout.
      return new RoomOpenHelper.ValidationResult(false, table + "\n Expected:\n" + _info + "\n Found:\n" + _existing);
    }
    return new RoomOpenHelper.ValidationResult(true, null);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views. The tracker
    // watches the three tables, so observers of any of them are notified after a write.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "patients_local", "sync_queue", "profiles_local");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table ends up empty or none
      // changes. The tables themselves stay.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `patients_local`");
      _db.execSQL("DELETE FROM `sync_queue`");
      _db.execSQL("DELETE FROM `profiles_local`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves logged pages into the main file before VACUUM compacts it. VACUUM
      // cannot run inside a transaction, so it is skipped while an outer transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type-converter classes it needs, so that Room can check they
    // were supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PatientDao.class, PatientDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncQueueDao.class, SyncQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProfileDao.class, ProfileDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Double-checked locking. The unlocked read serves later calls, and the second null check inside
  // synchronized stops two racing threads from each building a DAO.
  @Override
  public PatientDao patientDao() {
    if (_patientDao != null) {
      return _patientDao;
    }
    synchronized (this) {
      if (_patientDao == null) {
        _patientDao = new PatientDao_Impl(this);
      }
      return _patientDao;
    }
  }

  // Same lazy, locked construction as patientDao.
  @Override
  public SyncQueueDao syncQueueDao() {
    if (_syncQueueDao != null) {
      return _syncQueueDao;
    }
    synchronized (this) {
      if (_syncQueueDao == null) {
        _syncQueueDao = new SyncQueueDao_Impl(this);
      }
      return _syncQueueDao;
    }
  }

  // Same lazy, locked construction as patientDao.
  @Override
  public ProfileDao profileDao() {
    if (_profileDao != null) {
      return _profileDao;
    }
    synchronized (this) {
      if (_profileDao == null) {
        _profileDao = new ProfileDao_Impl(this);
      }
      return _profileDao;
    }
  }
}
