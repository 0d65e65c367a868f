/*
 * Implements SDKStatusDao on a RoomDatabase: it writes each SDKStatus as one row of fifteen
 * columns, clears the table, and reads a row back by deviceId. Set and boolean fields are stored
 * as text through DatabaseConverters. Writes and reads must therefore use matching pairs:
 * fromHashSet with fromStringToSet, and fromBoolean with toBoolean. Insert and delete run inside a
 * transaction that commits only if the statement returns without throwing. The read runs a single
 * query whose cursor and query object are released in finally.
 */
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
import java.util.HashSet;
import java.util.List;

import net.pelvevik.android.core.SDKStatus;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SDKStatusDao_Impl implements SDKStatusDao {
    // This is the database every operation runs against; the adapter and shared statement below
    // are bound to it as well.
    private final RoomDatabase __db;

    // The adapter holds the compiled INSERT and reuses it across calls, so binding is the only
    // work done for each object.
    private final EntityInsertionAdapter<SDKStatus> __insertionAdapterOfSDKStatus;

    // This holds the compiled DELETE so repeated deleteAll calls reuse one statement instead of
    // compiling it each time.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SDKStatusDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSDKStatus = new EntityInsertionAdapter<SDKStatus>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                // The column list sets the bind indexes: deviceId is 1 and bluetooth is 15, so a
                // new column needs a new placeholder and a new bind step with the next index. With
                // OR REPLACE, a row that clashes on a key constraint is deleted and the new one is
                // written.
                return "INSERT OR REPLACE INTO `SDKStatus` (`deviceId`,`deviceModel`,`deviceOs`,`osVersion`,`sdkVersion`,`buildVersion`,`Mode`,`modules`,`userPermissions`,`manifestEntries`,`aliasKeys`,`ipsGenerated`,`gpsGenerated`,`gpsInZoneGenerated`,`bluetooth`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                             @NonNull final SDKStatus value) {
                // Each nullable String field binds SQL NULL when it is null, so the column stores
                // NULL rather than some text.
                if (value.getDeviceId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getDeviceId());
                }
                if (value.getDeviceModel() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceModel());
                }
                if (value.getDeviceOs() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDeviceOs());
                }
                if (value.getOsVersion() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getOsVersion());
                }
                if (value.getSdkVersion() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getSdkVersion());
                }
                // buildVersion is bound as an integer with no null check, unlike the String fields
                // around it.
                stmt.bindLong(6, value.getBuildVersion());
                if (value.getMode() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getMode());
                }
                // fromHashSet turns a set into a single string; if it returns null, the column is
                // left NULL.
                final String _tmp = DatabaseConverters.fromHashSet(value.getModules());
                if (_tmp == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp);
                }
                final String _tmp_1 = DatabaseConverters.fromHashSet(value.getUserPermissions());
                if (_tmp_1 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_1);
                }
                final String _tmp_2 = DatabaseConverters.fromHashSet(value.getManifestEntries());
                if (_tmp_2 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_2);
                }
                final String _tmp_3 = DatabaseConverters.fromHashSet(value.getAliasKeys());
                if (_tmp_3 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_3);
                }
                // Booleans are stored as the strings fromBoolean returns, not as integers, so
                // reads must go through toBoolean to give the same value back.
                final String _tmp_4 = DatabaseConverters.fromBoolean(value.isIpsGenerated());
                if (_tmp_4 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp_4);
                }
                final String _tmp_5 = DatabaseConverters.fromBoolean(value.isGpsGenerated());
                if (_tmp_5 == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, _tmp_5);
                }
                final String _tmp_6 = DatabaseConverters.fromBoolean(value.isGpsInZoneGenerated());
                if (_tmp_6 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_6);
                }
                final String _tmp_7 = DatabaseConverters.fromBoolean(value.isBluetooth());
                if (_tmp_7 == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp_7);
                }
            }
        };
        // Unlike the insert, the DELETE takes no arguments, so nothing is bound before it runs.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE from SDKStatus";
                return _query;
            }
        };
    }

    @Override
    public void insert(final SDKStatus sdkStatus) {
        // Room checks here that the call is not made while a suspending transaction is open.
        __db.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls back, so no partial row is kept.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSDKStatus.insert(sdkStatus);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins and released only after
        // endTransaction, so it goes back to the shared holder even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // The count of deleted rows is dropped; on an empty table nothing is removed and the
            // transaction still commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public SDKStatus get(final String deviceId) {
        final String _sql = "SELECT * from SDKStatus where deviceId = ?";
        // The query object comes from a pool sized for one argument and must be released in
        // finally; it must not be used after release.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null deviceId binds NULL, and in SQL deviceId = NULL is never true, so the lookup
        // finds no row and returns null.
        if (deviceId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, deviceId);
        }
        __db.assertNotSuspendingTransaction();
        // The false argument skips copying the cursor into memory, and the null argument means the
        // query has no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each column lookup throws IllegalArgumentException if the result has no such column,
            // so a table missing any of these fifteen columns fails before any row is read.
            final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
            final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
            final int _cursorIndexOfDeviceOs = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceOs");
            final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "osVersion");
            final int _cursorIndexOfSdkVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "sdkVersion");
            final int _cursorIndexOfBuildVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "buildVersion");
            // The column is named Mode with a capital M, which must match the name in the INSERT
            // above.
            final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "Mode");
            final int _cursorIndexOfModules = CursorUtil.getColumnIndexOrThrow(_cursor, "modules");
            final int _cursorIndexOfUserPermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "userPermissions");
            final int _cursorIndexOfManifestEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "manifestEntries");
            final int _cursorIndexOfAliasKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "aliasKeys");
            final int _cursorIndexOfIpsGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "ipsGenerated");
            final int _cursorIndexOfGpsGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsGenerated");
            final int _cursorIndexOfGpsInZoneGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsInZoneGenerated");
            final int _cursorIndexOfBluetooth = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth");
            final SDKStatus _result;
            // Only the first matching row is read: if several rows match, the rest are ignored,
            // and if none match, the result is null.
            if (_cursor.moveToFirst()) {
                _result = new SDKStatus();
                if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                    _result.setDeviceId(null);
                } else {
                    _result.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                }
                if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
                    _result.setDeviceModel(null);
                } else {
                    _result.setDeviceModel(_cursor.getString(_cursorIndexOfDeviceModel));
                }
                if (_cursor.isNull(_cursorIndexOfDeviceOs)) {
                    _result.setDeviceOs(null);
                } else {
                    _result.setDeviceOs(_cursor.getString(_cursorIndexOfDeviceOs));
                }
                if (_cursor.isNull(_cursorIndexOfOsVersion)) {
                    _result.setOsVersion(null);
                } else {
                    _result.setOsVersion(_cursor.getString(_cursorIndexOfOsVersion));
                }
                if (_cursor.isNull(_cursorIndexOfSdkVersion)) {
                    _result.setSdkVersion(null);
                } else {
                    _result.setSdkVersion(_cursor.getString(_cursorIndexOfSdkVersion));
                }
                // buildVersion is read with getInt and no null check, in step with the bind above.
                _result.setBuildVersion(_cursor.getInt(_cursorIndexOfBuildVersion));
                if (_cursor.isNull(_cursorIndexOfMode)) {
                    _result.setMode(null);
                } else {
                    _result.setMode(_cursor.getString(_cursorIndexOfMode));
                }
                // A NULL column passes null to fromStringToSet, so whether the setter receives
                // null or an empty set depends on that converter.
                final HashSet<String> _tmpModules;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfModules)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfModules);
                }
                _tmpModules = DatabaseConverters.fromStringToSet(_tmp);
                _result.setModules(_tmpModules);
                final HashSet<String> _tmpUserPermissions;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfUserPermissions)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfUserPermissions);
                }
                _tmpUserPermissions = DatabaseConverters.fromStringToSet(_tmp_1);
                _result.setUserPermissions(_tmpUserPermissions);
                final HashSet<String> _tmpManifestEntries;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfManifestEntries)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfManifestEntries);
                }
                _tmpManifestEntries = DatabaseConverters.fromStringToSet(_tmp_2);
                _result.setManifestEntries(_tmpManifestEntries);
                final HashSet<String> _tmpAliasKeys;
                final String _tmp_3;
                if (_cursor.isNull(_cursorIndexOfAliasKeys)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getString(_cursorIndexOfAliasKeys);
                }
                _tmpAliasKeys = DatabaseConverters.fromStringToSet(_tmp_3);
                _result.setAliasKeys(_tmpAliasKeys);
                // The column text, or null for SQL NULL, goes to toBoolean, and the result is
                // stored in a primitive boolean before the setter is called.
                final boolean _tmpIpsGenerated;
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfIpsGenerated)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfIpsGenerated);
                }
                _tmpIpsGenerated = DatabaseConverters.toBoolean(_tmp_4);
                _result.setIpsGenerated(_tmpIpsGenerated);
                final boolean _tmpGpsGenerated;
                final String _tmp_5;
                if (_cursor.isNull(_cursorIndexOfGpsGenerated)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getString(_cursorIndexOfGpsGenerated);
                }
                _tmpGpsGenerated = DatabaseConverters.toBoolean(_tmp_5);
                _result.setGpsGenerated(_tmpGpsGenerated);
                final boolean _tmpGpsInZoneGenerated;
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfGpsInZoneGenerated)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfGpsInZoneGenerated);
                }
                _tmpGpsInZoneGenerated = DatabaseConverters.toBoolean(_tmp_6);
                _result.setGpsInZoneGenerated(_tmpGpsInZoneGenerated);
                final boolean _tmpBluetooth;
                final String _tmp_7;
                if (_cursor.isNull(_cursorIndexOfBluetooth)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfBluetooth);
                }
                _tmpBluetooth = DatabaseConverters.toBoolean(_tmp_7);
                _result.setBluetooth(_tmpBluetooth);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query happen even if mapping a column
            // throws, so neither leaks on a failed read.
            _cursor.close();
            _statement.release();
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
