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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;

/**
 * Column names and their order here must stay in step with the Beacon table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BeaconDao_Impl implements BeaconDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Beacon> __insertionAdapterOfBeacon;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public BeaconDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfBeacon = new EntityInsertionAdapter<Beacon>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Beacon` (`rfid`,`surfaceId`,`encryptedString`,`preEncryptedValueLength`,`appKey`,`beaconType`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                             @NonNull final Beacon value) {
                if (value.getRfid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getRfid());
                }
                if (value.getSurfaceId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSurfaceId());
                }
                if (value.getEncryptedString() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getEncryptedString());
                }
                stmt.bindLong(4, value.getPreEncryptedValueLength());
                if (value.getAppKey() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAppKey());
                }
                // The type is stored by name through DatabaseConverters.
                final String _tmp = DatabaseConverters.fromBeaconType(value.getBeaconType());
                if (_tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE from Beacon";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final List<Beacon> beacons) {
        // All rows go in one transaction, so a failure on any row rolls back the whole list.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfBeacon.insert(beacons);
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
    public List<Beacon> getAll() {
        final String _sql = "SELECT * from Beacon";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfRfid = CursorUtil.getColumnIndexOrThrow(_cursor, "rfid");
            final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
            final int _cursorIndexOfEncryptedString = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedString");
            final int _cursorIndexOfPreEncryptedValueLength = CursorUtil.getColumnIndexOrThrow(_cursor, "preEncryptedValueLength");
            final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appKey");
            final int _cursorIndexOfBeaconType = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconType");
            // An empty table gives an empty list, never null.
            final List<Beacon> _result = new ArrayList<Beacon>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Beacon _item;
                final String _tmpRfid;
                if (_cursor.isNull(_cursorIndexOfRfid)) {
                    _tmpRfid = null;
                } else {
                    _tmpRfid = _cursor.getString(_cursorIndexOfRfid);
                }
                final String _tmpSurfaceId;
                if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
                    _tmpSurfaceId = null;
                } else {
                    _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
                }
                final String _tmpEncryptedString;
                if (_cursor.isNull(_cursorIndexOfEncryptedString)) {
                    _tmpEncryptedString = null;
                } else {
                    _tmpEncryptedString = _cursor.getString(_cursorIndexOfEncryptedString);
                }
                final int _tmpPreEncryptedValueLength;
                _tmpPreEncryptedValueLength = _cursor.getInt(_cursorIndexOfPreEncryptedValueLength);
                final String _tmpAppKey;
                if (_cursor.isNull(_cursorIndexOfAppKey)) {
                    _tmpAppKey = null;
                } else {
                    _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
                }
                final BeaconType _tmpBeaconType;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfBeaconType)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfBeaconType);
                }
                _tmpBeaconType = DatabaseConverters.toBeaconType(_tmp);
                _item = new Beacon(_tmpRfid, _tmpSurfaceId, _tmpEncryptedString, _tmpPreEncryptedValueLength, _tmpAppKey, _tmpBeaconType);
                _result.add(_item);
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
