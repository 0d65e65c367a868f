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

import net.pelvevik.android.core.modules.GeoZone;

/**
 * Column names and their order here must stay in step with the GeoZone table, which the 9 to 10
 * migration renamed from Zone.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ZoneDao_Impl implements ZoneDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<GeoZone> __insertionAdapterOfGeoZone;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ZoneDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGeoZone = new EntityInsertionAdapter<GeoZone>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `GeoZone` (`id`,`appKey`,`lat`,`lng`,`radius1`,`radius2`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                             @NonNull final GeoZone value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getAppKey() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAppKey());
                }
                stmt.bindDouble(3, value.getLat());
                stmt.bindDouble(4, value.getLng());
                stmt.bindLong(5, value.getRadius1());
                stmt.bindLong(6, value.getRadius2());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE from GeoZone";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final List<GeoZone> zones) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfGeoZone.insert(zones);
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
    public List<GeoZone> getAll() {
        final String _sql = "SELECT * from GeoZone";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appKey");
            final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
            final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
            final int _cursorIndexOfRadius1 = CursorUtil.getColumnIndexOrThrow(_cursor, "radius1");
            final int _cursorIndexOfRadius2 = CursorUtil.getColumnIndexOrThrow(_cursor, "radius2");
            final List<GeoZone> _result = new ArrayList<GeoZone>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final GeoZone _item;
                final String _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                }
                final String _tmpAppKey;
                if (_cursor.isNull(_cursorIndexOfAppKey)) {
                    _tmpAppKey = null;
                } else {
                    _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
                }
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                final double _tmpLng;
                _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
                final int _tmpRadius1;
                _tmpRadius1 = _cursor.getInt(_cursorIndexOfRadius1);
                final int _tmpRadius2;
                _tmpRadius2 = _cursor.getInt(_cursorIndexOfRadius2);
                _item = new GeoZone(_tmpId, _tmpAppKey, _tmpLat, _tmpLng, _tmpRadius1, _tmpRadius2);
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
