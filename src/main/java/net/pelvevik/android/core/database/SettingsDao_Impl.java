/*
 * Implements SettingsDao on a RoomDatabase. insert writes one Settings object as a twelve-column
 * INSERT OR REPLACE row, and deleteAll empties the Settings table; each runs in its own
 * transaction. bind turns the object's nullable getters into SQLite values: the two lists go
 * through DatabaseConverters and the Boolean flags map to 1 or 0, so a null property becomes NULL.
 * Both statements are compiled once in the constructor and reused on every call.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.modules.Settings;

/**
 * Column names and their order here must stay in step with the Settings table. The table's
 * bluetoothCycleOnTime, bluetoothCycleOffTime and foregroundOnly columns have no field, so they are
 * left NULL; debugEnabled, debugDeviceIdList, pollingFrequency and active are not stored.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingsDao_Impl implements SettingsDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Settings> __insertionAdapterOfSettings;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SettingsDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // One adapter serves every insert call. bind fills the twelve placeholders in the same
        // order as the column list in createQuery.
        this.__insertionAdapterOfSettings = new EntityInsertionAdapter<Settings>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Settings` (`appKey`,`beaconUUIDs`,`beaconNIDs`,`sendRawData`,`sendPositionData`,`sendBeaconBatteryLevel`,`startingTx`,`geoEnabled`,`geoMediumFrequency`,`geoHighFrequency`,`minObsCount`,`minBeaconCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                             @NonNull final Settings value) {
                // Lists are stored as TEXT through DatabaseConverters; Booleans as INTEGER 1 or 0,
                // with null kept as NULL.
                if (value.getAppKey() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getAppKey());
                }
                // fromList joins the list with commas. For example, ["a","b"] is stored as "a,b",
                // an empty list as "" (empty text, not NULL), and a null list as NULL.
                final String _tmpBeaconUUIDs = DatabaseConverters.fromList(value.getBeaconUUIDs());
                if (_tmpBeaconUUIDs == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmpBeaconUUIDs);
                }
                // The beacon NID list goes to column 3 with the same joining. Because an empty
                // list and a null list are stored differently, the two stay distinguishable in the
                // row.
                final String _tmpBeaconNIDs = DatabaseConverters.fromList(value.getBeaconNIDs());
                if (_tmpBeaconNIDs == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmpBeaconNIDs);
                }
                // For example, a getter returning Boolean.FALSE gives _tmpSendRawData the value 0,
                // which bindLong writes at index 4. A null getter skips the mapping and binds
                // NULL.
                final Integer _tmpSendRawData = value.getSendRawData() == null ? null : (value.getSendRawData() ? 1 : 0);
                if (_tmpSendRawData == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmpSendRawData);
                }
                final Integer _tmpSendPositionData = value.getSendPositionData() == null ? null : (value.getSendPositionData() ? 1 : 0);
                if (_tmpSendPositionData == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmpSendPositionData);
                }
                final Integer _tmpSendBeaconBatteryLevel = value.getSendBeaconBatteryLevel() == null ? null : (value.getSendBeaconBatteryLevel() ? 1 : 0);
                if (_tmpSendBeaconBatteryLevel == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmpSendBeaconBatteryLevel);
                }
                // startingTx is stored as REAL through bindDouble. The null check must come first
                // because unboxing a null Double would throw.
                if (value.getStartingTx() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindDouble(7, value.getStartingTx());
                }
                final Integer _tmpGeoEnabled = value.getGeoEnabled() == null ? null : (value.getGeoEnabled() ? 1 : 0);
                if (_tmpGeoEnabled == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, _tmpGeoEnabled);
                }
                // The whole-number settings at indices 9 through 12 are widened to long by
                // bindLong and stored as INTEGER, each with its own null check.
                if (value.getGeoMediumFrequency() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.getGeoMediumFrequency());
                }
                if (value.getGeoHighFrequency() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, value.getGeoHighFrequency());
                }
                if (value.getMinObsCount() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.getMinObsCount());
                }
                if (value.getMinBeaconCount() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.getMinBeaconCount());
                }
            }
        };
        // This DELETE has no WHERE clause, so it removes every Settings row whatever its appKey.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE from Settings";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Settings settings) {
        __db.assertNotSuspendingTransaction();
        // setTransactionSuccessful runs only if the insert returns normally. An exception skips
        // it, and endTransaction then rolls the write back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSettings.insert(settings);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // acquire and release bracket the transaction, and release sits in finally, so the shared
        // statement is returned even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    // Empty because DatabaseConverters is only called through static methods in bind, so no
    // converter instance is needed.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
