/*
 * Room's implementation of AppDatabase. It creates the five tables at schema version 12, checks an
 * opened file column by column against the expected schema, lists the auto-migrations from version
 * 8 onward, and hands out one lazily built DAO per table. RoomOpenHelper drives the open: on a new
 * file createAllTables and onCreate run; on an older version the migrations run between
 * onPreMigrate and onPostMigrate and are followed by onValidateSchema; onOpen runs last on every
 * open. clearAllTables and the DAOs all work through the open helper built in createOpenHelper.
 */
package net.pelvevik.android.core.database;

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
 * The tables created here must equal what the four auto-migrations leave behind at version 12,
 * because an upgraded database is validated against the same TableInfo as a new one. Settings keeps
 * bluetoothCycleOnTime, bluetoothCycleOffTime and foregroundOnly, which no field fills.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Each DAO field is volatile, so the unlocked first read in its getter sees a fully built
    // instance once another thread has published it.
    private volatile BeaconDao _beaconDao;

    private volatile SettingsDao _settingsDao;

    private volatile SurfaceDao _surfaceDao;

    private volatile ZoneDao _zoneDao;

    private volatile SDKStatusDao _sDKStatusDao;

    // Room calls this while the database is being built; the helper it returns doesn't touch the
    // file until the first access.
    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The identity hash is stored in room_master_table; a database holding another hash at
        // version 12 fails to open, an upgraded one gets this hash written after validation.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(12) {
            // Builds version 12 directly on a new file; an older file is migrated instead and
            // never reaches this method.
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Beacon is keyed by rfid; preEncryptedValueLength is its only other NOT NULL
                // column.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Beacon` (`rfid` TEXT NOT NULL, `surfaceId` TEXT, `encryptedString` TEXT, `preEncryptedValueLength` INTEGER NOT NULL, `appKey` TEXT, `beaconType` TEXT, PRIMARY KEY(`rfid`))");
                // The column names, types, NOT NULL flags and the explicit DEFAULT NULL on
                // minObsCount and minBeaconCount must agree with the Settings TableInfo in
                // onValidateSchema, or new files fail validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Settings` (`appKey` TEXT NOT NULL, `beaconUUIDs` TEXT, `beaconNIDs` TEXT, `bluetoothCycleOnTime` INTEGER, `bluetoothCycleOffTime` INTEGER, `sendRawData` INTEGER, `sendPositionData` INTEGER, `sendBeaconBatteryLevel` INTEGER, `startingTx` REAL, `foregroundOnly` INTEGER, `geoEnabled` INTEGER, `geoMediumFrequency` INTEGER, `geoHighFrequency` INTEGER, `minObsCount` INTEGER DEFAULT NULL, `minBeaconCount` INTEGER DEFAULT NULL, PRIMARY KEY(`appKey`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `Surface` (`surfaceId` TEXT NOT NULL, `name` TEXT, `originLat` REAL NOT NULL, `originLng` REAL NOT NULL, `appKey` TEXT, `floor` INTEGER, `geoConversion` INTEGER NOT NULL, `xCorrectionScale` REAL, `yCorrectionScale` REAL, `type` TEXT, `versions` INTEGER, `zoom` INTEGER, `maxX` REAL, `minY` REAL, `xScalingFactor` REAL, `yScalingFactor` REAL, PRIMARY KEY(`surfaceId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `GeoZone` (`id` TEXT NOT NULL, `appKey` TEXT, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `radius1` INTEGER NOT NULL, `radius2` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // SDKStatus is keyed by deviceId, so it holds at most one row per device id.
                db.execSQL("CREATE TABLE IF NOT EXISTS `SDKStatus` (`deviceId` TEXT NOT NULL, `deviceModel` TEXT, `deviceOs` TEXT, `osVersion` TEXT, `sdkVersion` TEXT, `buildVersion` INTEGER NOT NULL, `Mode` TEXT, `modules` TEXT, `userPermissions` TEXT, `manifestEntries` TEXT, `aliasKeys` TEXT, `ipsGenerated` TEXT, `gpsGenerated` TEXT, `gpsInZoneGenerated` TEXT, `bluetooth` TEXT, PRIMARY KEY(`deviceId`))");
                // room_master_table is Room's own bookkeeping table and is not part of the
                // validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The literal must equal the identity hash passed to RoomOpenHelper after the
                // delegate; if the two differ, later opens of this file fail.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'appdatabase-v12')");
            }

            // Room calls this only for a destructive migration; every table that createAllTables
            // makes must be dropped here.
            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // The drop order doesn't matter, because none of the tables declares a foreign
                // key.
                db.execSQL("DROP TABLE IF EXISTS `Beacon`");
                db.execSQL("DROP TABLE IF EXISTS `Settings`");
                db.execSQL("DROP TABLE IF EXISTS `Surface`");
                db.execSQL("DROP TABLE IF EXISTS `GeoZone`");
                db.execSQL("DROP TABLE IF EXISTS `SDKStatus`");
                // Reads mCallbacks once into a local, and checks it because it may be null when
                // the builder got no callbacks.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            // Runs only after createAllTables on a new file, and passes the creation on to the
            // builder callbacks.
            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            // Runs on every open, after creation or after migration and validation.
            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // Sets mDatabase and starts the invalidation tracker on this connection before the
                // builder callbacks see the open database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            // No FTS tables exist in this schema, so this step has no triggers of its own to
            // remove.
            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Nothing to do after migrating; validation follows.
            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            /**
             * Runs after migrations (and on a non-empty new file). Each table's columns, with
             * type, NOT NULL, primary key position and default, must match exactly; the first
             * table that differs fails the open with both descriptions in the message.
             */
            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // The capacity matches Beacon's six columns. Each Column holds the name, type
                // affinity, NOT NULL flag, primary key position (1 for the key, 0 otherwise),
                // default value and its origin.
                final HashMap<String, TableInfo.Column> _columnsBeacon = new HashMap<String, TableInfo.Column>(6);
                _columnsBeacon.put("rfid", new TableInfo.Column("rfid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBeacon.put("surfaceId", new TableInfo.Column("surfaceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBeacon.put("encryptedString", new TableInfo.Column("encryptedString", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBeacon.put("preEncryptedValueLength", new TableInfo.Column("preEncryptedValueLength", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBeacon.put("appKey", new TableInfo.Column("appKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBeacon.put("beaconType", new TableInfo.Column("beaconType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // No foreign keys or indices are expected for Beacon; the other tables follow the
                // same shape.
                final HashSet<TableInfo.ForeignKey> _foreignKeysBeacon = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBeacon = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBeacon = new TableInfo("Beacon", _columnsBeacon, _foreignKeysBeacon, _indicesBeacon);
                // Reads the table's actual columns, keys and indices from the open file.
                final TableInfo _existingBeacon = TableInfo.read(db, "Beacon");
                // For example, a Beacon table whose preEncryptedValueLength was created nullable
                // differs in its NOT NULL flag, and the open fails here before Settings is read.
                if (!_infoBeacon.equals(_existingBeacon)) {
                    return new RoomOpenHelper.ValidationResult(false, "Beacon(net.pelvevik.android.core.modules.Beacon).\n"
                            + " Expected:\n" + _infoBeacon + "\n"
                            + " Found:\n" + _existingBeacon);
                }
                final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(15);
                _columnsSettings.put("appKey", new TableInfo.Column("appKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("beaconUUIDs", new TableInfo.Column("beaconUUIDs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("beaconNIDs", new TableInfo.Column("beaconNIDs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // Removing any column from this expected list needs a matching migration, or every
                // existing file fails validation.
                _columnsSettings.put("bluetoothCycleOnTime", new TableInfo.Column("bluetoothCycleOnTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("bluetoothCycleOffTime", new TableInfo.Column("bluetoothCycleOffTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("sendRawData", new TableInfo.Column("sendRawData", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("sendPositionData", new TableInfo.Column("sendPositionData", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("sendBeaconBatteryLevel", new TableInfo.Column("sendBeaconBatteryLevel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("startingTx", new TableInfo.Column("startingTx", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("foregroundOnly", new TableInfo.Column("foregroundOnly", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("geoEnabled", new TableInfo.Column("geoEnabled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("geoMediumFrequency", new TableInfo.Column("geoMediumFrequency", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("geoHighFrequency", new TableInfo.Column("geoHighFrequency", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The default "NULL" corresponds to the DEFAULT NULL in the CREATE statement for
                // this column.
                _columnsSettings.put("minObsCount", new TableInfo.Column("minObsCount", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsSettings.put("minBeaconCount", new TableInfo.Column("minBeaconCount", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSettings = new TableInfo("Settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
                final TableInfo _existingSettings = TableInfo.read(db, "Settings");
                if (!_infoSettings.equals(_existingSettings)) {
                    return new RoomOpenHelper.ValidationResult(false, "Settings(net.pelvevik.android.core.modules.Settings).\n"
                            + " Expected:\n" + _infoSettings + "\n"
                            + " Found:\n" + _existingSettings);
                }
                // Only surfaceId, originLat, originLng and geoConversion are NOT NULL; the scaling
                // and correction columns are nullable REALs.
                final HashMap<String, TableInfo.Column> _columnsSurface = new HashMap<String, TableInfo.Column>(16);
                _columnsSurface.put("surfaceId", new TableInfo.Column("surfaceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("originLat", new TableInfo.Column("originLat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("originLng", new TableInfo.Column("originLng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("appKey", new TableInfo.Column("appKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("floor", new TableInfo.Column("floor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("geoConversion", new TableInfo.Column("geoConversion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("xCorrectionScale", new TableInfo.Column("xCorrectionScale", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("yCorrectionScale", new TableInfo.Column("yCorrectionScale", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("versions", new TableInfo.Column("versions", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("zoom", new TableInfo.Column("zoom", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("maxX", new TableInfo.Column("maxX", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("minY", new TableInfo.Column("minY", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("xScalingFactor", new TableInfo.Column("xScalingFactor", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSurface.put("yScalingFactor", new TableInfo.Column("yScalingFactor", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSurface = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSurface = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSurface = new TableInfo("Surface", _columnsSurface, _foreignKeysSurface, _indicesSurface);
                final TableInfo _existingSurface = TableInfo.read(db, "Surface");
                if (!_infoSurface.equals(_existingSurface)) {
                    return new RoomOpenHelper.ValidationResult(false, "Surface(net.pelvevik.android.core.modules.Surface).\n"
                            + " Expected:\n" + _infoSurface + "\n"
                            + " Found:\n" + _existingSurface);
                }
                // GeoZone requires lat, lng and both radii on every row.
                final HashMap<String, TableInfo.Column> _columnsGeoZone = new HashMap<String, TableInfo.Column>(6);
                _columnsGeoZone.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGeoZone.put("appKey", new TableInfo.Column("appKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGeoZone.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGeoZone.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGeoZone.put("radius1", new TableInfo.Column("radius1", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGeoZone.put("radius2", new TableInfo.Column("radius2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGeoZone = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGeoZone = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGeoZone = new TableInfo("GeoZone", _columnsGeoZone, _foreignKeysGeoZone, _indicesGeoZone);
                final TableInfo _existingGeoZone = TableInfo.read(db, "GeoZone");
                if (!_infoGeoZone.equals(_existingGeoZone)) {
                    return new RoomOpenHelper.ValidationResult(false, "GeoZone(net.pelvevik.android.core.modules.GeoZone).\n"
                            + " Expected:\n" + _infoGeoZone + "\n"
                            + " Found:\n" + _existingGeoZone);
                }
                final HashMap<String, TableInfo.Column> _columnsSDKStatus = new HashMap<String, TableInfo.Column>(15);
                _columnsSDKStatus.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("deviceModel", new TableInfo.Column("deviceModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("deviceOs", new TableInfo.Column("deviceOs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("osVersion", new TableInfo.Column("osVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("sdkVersion", new TableInfo.Column("sdkVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // buildVersion is the only NOT NULL column of SDKStatus apart from the key.
                _columnsSDKStatus.put("buildVersion", new TableInfo.Column("buildVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // This column name is capitalised, unlike the others, and must be spelled the same
                // way here and in createAllTables.
                _columnsSDKStatus.put("Mode", new TableInfo.Column("Mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("modules", new TableInfo.Column("modules", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("userPermissions", new TableInfo.Column("userPermissions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("manifestEntries", new TableInfo.Column("manifestEntries", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("aliasKeys", new TableInfo.Column("aliasKeys", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("ipsGenerated", new TableInfo.Column("ipsGenerated", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("gpsGenerated", new TableInfo.Column("gpsGenerated", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("gpsInZoneGenerated", new TableInfo.Column("gpsInZoneGenerated", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSDKStatus.put("bluetooth", new TableInfo.Column("bluetooth", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSDKStatus = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSDKStatus = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSDKStatus = new TableInfo("SDKStatus", _columnsSDKStatus, _foreignKeysSDKStatus, _indicesSDKStatus);
                final TableInfo _existingSDKStatus = TableInfo.read(db, "SDKStatus");
                if (!_infoSDKStatus.equals(_existingSDKStatus)) {
                    return new RoomOpenHelper.ValidationResult(false, "SDKStatus(net.pelvevik.android.core.SDKStatus).\n"
                            + " Expected:\n" + _infoSDKStatus + "\n"
                            + " Found:\n" + _existingSDKStatus);
                }
                // All five tables matched, so the open continues.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "appdatabase-v12", "");
        // config.name is the file name given to the builder, and the callback built above is
        // attached to the helper.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        // The factory comes from the builder; Room uses the framework SQLite helper when none was
        // set.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables and no views, so both maps are empty and the tracker
        // watches the five tables directly.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The table names must match the CREATE statements exactly, because the tracker refers to
        // tables by name.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Beacon","Settings","Surface","GeoZone","SDKStatus");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All five deletes run in one transaction, so if one fails, every table keeps its
            // rows.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Beacon`");
            _db.execSQL("DELETE FROM `Settings`");
            _db.execSQL("DELETE FROM `Surface`");
            _db.execSQL("DELETE FROM `GeoZone`");
            _db.execSQL("DELETE FROM `SDKStatus`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction the WAL is checkpointed, and VACUUM then shrinks the file;
            // VACUUM can't run inside a transaction, so it is skipped while an outer transaction
            // is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Lists, for each DAO, the type converters its generated class reports as needed.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(BeaconDao.class, BeaconDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SurfaceDao.class, SurfaceDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ZoneDao.class, ZoneDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SDKStatusDao.class, SDKStatusDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    // Empty: each migration impl creates its own spec instance, so none has to be supplied to the
    // builder.
    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    // Room adds these only for start versions that have no manual migration.
    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // The steps chain, so a file at version 8 runs all four in order and one at version 10
        // runs only the last two; this list has no step from below 8.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        _autoMigrations.add(new AppDatabase_AutoMigration_8_9_Impl());
        _autoMigrations.add(new AppDatabase_AutoMigration_9_10_Impl());
        _autoMigrations.add(new AppDatabase_AutoMigration_10_11_Impl());
        _autoMigrations.add(new AppDatabase_AutoMigration_11_12_Impl());
        return _autoMigrations;
    }

    // Double-checked locking: the volatile read skips the lock once the DAO is built, and the
    // second check inside the lock keeps two threads from each creating a BeaconDao_Impl. The
    // other four getters use the same pattern.
    @Override
    public BeaconDao beaconDao() {
        if (_beaconDao != null) {
            return _beaconDao;
        } else {
            synchronized (this) {
                if (_beaconDao == null) {
                    _beaconDao = new BeaconDao_Impl(this);
                }
                // Returned inside the lock, so the caller gets the instance this thread found or
                // created.
                return _beaconDao;
            }
        }
    }

    @Override
    public SettingsDao settingsDao() {
        if (_settingsDao != null) {
            return _settingsDao;
        } else {
            synchronized (this) {
                if (_settingsDao == null) {
                    _settingsDao = new SettingsDao_Impl(this);
                }
                return _settingsDao;
            }
        }
    }

    @Override
    public SurfaceDao surfaceDao() {
        if (_surfaceDao != null) {
            return _surfaceDao;
        } else {
            synchronized (this) {
                if (_surfaceDao == null) {
                    _surfaceDao = new SurfaceDao_Impl(this);
                }
                return _surfaceDao;
            }
        }
    }

    @Override
    public ZoneDao zoneDao() {
        if (_zoneDao != null) {
            return _zoneDao;
        } else {
            synchronized (this) {
                if (_zoneDao == null) {
                    _zoneDao = new ZoneDao_Impl(this);
                }
                return _zoneDao;
            }
        }
    }

    @Override
    public SDKStatusDao sdkStatusDao() {
        if (_sDKStatusDao != null) {
            return _sDKStatusDao;
        } else {
            synchronized (this) {
                if (_sDKStatusDao == null) {
                    _sDKStatusDao = new SDKStatusDao_Impl(this);
                }
                return _sDKStatusDao;
            }
        }
    }
}
