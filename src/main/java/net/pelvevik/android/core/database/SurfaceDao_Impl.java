/*
 * Implements SurfaceDao on a RoomDatabase. insertAll writes a list of Surface objects as
 * sixteen-column INSERT OR REPLACE rows in one transaction, and deleteAll clears the Surface table
 * in another. bind maps each Surface getter to a placeholder. Strings and boxed numbers become
 * NULL when absent, while originLat, originLng and the geoConversion flag are always written. Both
 * statements are built once in the constructor and reused.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.modules.Surface;

/**
 * Column names and their order here must stay in step with the Surface table. latScale and
 * lngScale are derived from originLat, so they are not stored.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SurfaceDao_Impl implements SurfaceDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Surface> __insertionAdapterOfSurface;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SurfaceDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // The adapter holds one compiled INSERT for the table and calls bind once per Surface in
        // the list.
        this.__insertionAdapterOfSurface = new EntityInsertionAdapter<Surface>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Surface` (`surfaceId`,`name`,`originLat`,`originLng`,`appKey`,`floor`,`geoConversion`,`xCorrectionScale`,`yCorrectionScale`,`type`,`versions`,`zoom`,`maxX`,`minY`,`xScalingFactor`,`yScalingFactor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                             @NonNull final Surface value) {
                // geoConversion is stored as INTEGER 1 or 0.
                if (value.getSurfaceId() == null) {
                    // Indices follow the column list in createQuery, from surfaceId at 1 to
                    // yScalingFactor at 16. Adding or reordering a column means changing the query
                    // and every index after it.
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSurfaceId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                // The origin coordinates have no null branch, so both are always stored as REAL.
                stmt.bindDouble(3, value.getOriginLat());
                stmt.bindDouble(4, value.getOriginLng());
                if (value.getAppKey() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAppKey());
                }
                // floor is bound through bindLong, so it is stored as INTEGER, and NULL when the
                // getter returns null.
                if (value.getFloor() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getFloor());
                }
                final int _tmpGeoConversion = value.isGeoConversion() ? 1 : 0;
                stmt.bindLong(7, _tmpGeoConversion);
                // From here on each nullable number follows the same pattern: null binds NULL,
                // scale and bound values use bindDouble, and versions and zoom use bindLong.
                if (value.getXCorrectionScale() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindDouble(8, value.getXCorrectionScale());
                }
                if (value.getYCorrectionScale() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindDouble(9, value.getYCorrectionScale());
                }
                // type is stored as plain text, with no converter.
                if (value.getType() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getType());
                }
                if (value.getVersions() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.getVersions());
                }
                if (value.getZoom() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.getZoom());
                }
                if (value.getMaxX() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindDouble(13, value.getMaxX());
                }
                if (value.getMinY() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindDouble(14, value.getMinY());
                }
                if (value.getXScalingFactor() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindDouble(15, value.getXScalingFactor());
                }
                if (value.getYScalingFactor() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindDouble(16, value.getYScalingFactor());
                }
            }
        };
        // This DELETE is shared across calls and has no WHERE clause, so every Surface row is
        // removed.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE from Surface";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final List<Surface> surfaces) {
        // Both methods block the calling thread. Room rejects them here if they are called inside
        // one of its suspending transactions.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All surfaces are written before the commit, so an exception partway through the list
            // rolls back the rows already inserted in this call.
            __insertionAdapterOfSurface.insert(surfaces);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is released in finally after endTransaction, so it goes back for reuse
        // even if the delete throws.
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

    // Empty because bind calls no converter methods and DatabaseConverters is used only statically
    // elsewhere.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
