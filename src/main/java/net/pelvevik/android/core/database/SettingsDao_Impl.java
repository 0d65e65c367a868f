package net.pelvevik.android.core.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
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
                final String _tmpBeaconUUIDs = DatabaseConverters.fromList(value.getBeaconUUIDs());
                if (_tmpBeaconUUIDs == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmpBeaconUUIDs);
                }
                final String _tmpBeaconNIDs = DatabaseConverters.fromList(value.getBeaconNIDs());
                if (_tmpBeaconNIDs == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmpBeaconNIDs);
                }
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

    @Override
    public Settings get() {
        final String _sql = "SELECT * from Settings";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appKey");
            final int _cursorIndexOfBeaconUUIDs = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconUUIDs");
            final int _cursorIndexOfBeaconNIDs = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconNIDs");
            final int _cursorIndexOfSendRawData = CursorUtil.getColumnIndexOrThrow(_cursor, "sendRawData");
            final int _cursorIndexOfSendPositionData = CursorUtil.getColumnIndexOrThrow(_cursor, "sendPositionData");
            final int _cursorIndexOfSendBeaconBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "sendBeaconBatteryLevel");
            final int _cursorIndexOfStartingTx = CursorUtil.getColumnIndexOrThrow(_cursor, "startingTx");
            final int _cursorIndexOfGeoEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "geoEnabled");
            final int _cursorIndexOfGeoMediumFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "geoMediumFrequency");
            final int _cursorIndexOfGeoHighFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "geoHighFrequency");
            final int _cursorIndexOfMinObsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "minObsCount");
            final int _cursorIndexOfMinBeaconCount = CursorUtil.getColumnIndexOrThrow(_cursor, "minBeaconCount");
            final Settings _result;
            if (_cursor.moveToFirst()) {
                final String _tmpAppKey;
                if (_cursor.isNull(_cursorIndexOfAppKey)) {
                    _tmpAppKey = null;
                } else {
                    _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
                }
                final List<String> _tmpBeaconUUIDs;
                final String _tmpBeaconUUIDs_1;
                if (_cursor.isNull(_cursorIndexOfBeaconUUIDs)) {
                    _tmpBeaconUUIDs_1 = null;
                } else {
                    _tmpBeaconUUIDs_1 = _cursor.getString(_cursorIndexOfBeaconUUIDs);
                }
                _tmpBeaconUUIDs = DatabaseConverters.fromStringToList(_tmpBeaconUUIDs_1);
                final List<String> _tmpBeaconNIDs;
                final String _tmpBeaconNIDs_1;
                if (_cursor.isNull(_cursorIndexOfBeaconNIDs)) {
                    _tmpBeaconNIDs_1 = null;
                } else {
                    _tmpBeaconNIDs_1 = _cursor.getString(_cursorIndexOfBeaconNIDs);
                }
                _tmpBeaconNIDs = DatabaseConverters.fromStringToList(_tmpBeaconNIDs_1);
                final Boolean _tmpSendRawData;
                final Integer _tmpSendRawData_1;
                if (_cursor.isNull(_cursorIndexOfSendRawData)) {
                    _tmpSendRawData_1 = null;
                } else {
                    _tmpSendRawData_1 = _cursor.getInt(_cursorIndexOfSendRawData);
                }
                _tmpSendRawData = _tmpSendRawData_1 == null ? null : _tmpSendRawData_1 != 0;
                final Boolean _tmpSendPositionData;
                final Integer _tmpSendPositionData_1;
                if (_cursor.isNull(_cursorIndexOfSendPositionData)) {
                    _tmpSendPositionData_1 = null;
                } else {
                    _tmpSendPositionData_1 = _cursor.getInt(_cursorIndexOfSendPositionData);
                }
                _tmpSendPositionData = _tmpSendPositionData_1 == null ? null : _tmpSendPositionData_1 != 0;
                final Boolean _tmpSendBeaconBatteryLevel;
                final Integer _tmpSendBeaconBatteryLevel_1;
                if (_cursor.isNull(_cursorIndexOfSendBeaconBatteryLevel)) {
                    _tmpSendBeaconBatteryLevel_1 = null;
                } else {
                    _tmpSendBeaconBatteryLevel_1 = _cursor.getInt(_cursorIndexOfSendBeaconBatteryLevel);
                }
                _tmpSendBeaconBatteryLevel = _tmpSendBeaconBatteryLevel_1 == null ? null : _tmpSendBeaconBatteryLevel_1 != 0;
                final Double _tmpStartingTx;
                if (_cursor.isNull(_cursorIndexOfStartingTx)) {
                    _tmpStartingTx = null;
                } else {
                    _tmpStartingTx = _cursor.getDouble(_cursorIndexOfStartingTx);
                }
                final Boolean _tmpGeoEnabled;
                final Integer _tmpGeoEnabled_1;
                if (_cursor.isNull(_cursorIndexOfGeoEnabled)) {
                    _tmpGeoEnabled_1 = null;
                } else {
                    _tmpGeoEnabled_1 = _cursor.getInt(_cursorIndexOfGeoEnabled);
                }
                _tmpGeoEnabled = _tmpGeoEnabled_1 == null ? null : _tmpGeoEnabled_1 != 0;
                final Integer _tmpGeoMediumFrequency;
                if (_cursor.isNull(_cursorIndexOfGeoMediumFrequency)) {
                    _tmpGeoMediumFrequency = null;
                } else {
                    _tmpGeoMediumFrequency = _cursor.getInt(_cursorIndexOfGeoMediumFrequency);
                }
                final Integer _tmpGeoHighFrequency;
                if (_cursor.isNull(_cursorIndexOfGeoHighFrequency)) {
                    _tmpGeoHighFrequency = null;
                } else {
                    _tmpGeoHighFrequency = _cursor.getInt(_cursorIndexOfGeoHighFrequency);
                }
                final Integer _tmpMinObsCount;
                if (_cursor.isNull(_cursorIndexOfMinObsCount)) {
                    _tmpMinObsCount = null;
                } else {
                    _tmpMinObsCount = _cursor.getInt(_cursorIndexOfMinObsCount);
                }
                final Integer _tmpMinBeaconCount;
                if (_cursor.isNull(_cursorIndexOfMinBeaconCount)) {
                    _tmpMinBeaconCount = null;
                } else {
                    _tmpMinBeaconCount = _cursor.getInt(_cursorIndexOfMinBeaconCount);
                }
                // Fields that have no column are passed as null.
                _result = new Settings(_tmpAppKey, null, null, null, null, _tmpBeaconUUIDs, _tmpBeaconNIDs,
                        _tmpSendRawData, _tmpSendPositionData, _tmpSendBeaconBatteryLevel, _tmpStartingTx,
                        _tmpGeoEnabled, _tmpGeoMediumFrequency, _tmpGeoHighFrequency, _tmpMinBeaconCount, _tmpMinObsCount);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
