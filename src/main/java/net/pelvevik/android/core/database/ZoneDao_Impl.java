/*
 * Implements ZoneDao over a RoomDatabase. The constructor prepares one insert adapter and one
 * shared delete statement. Each DAO method runs its statement inside a transaction that is marked
 * successful only after the statement returns, so a thrown error rolls the work back.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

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
        // Placeholders 1 to 6 follow the column list, so bind below must fill them in that same
        // order; INSERT OR REPLACE carries out the REPLACE conflict rule declared on ZoneDao.
        this.__insertionAdapterOfGeoZone = new EntityInsertionAdapter<GeoZone>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `GeoZone` (`id`,`appKey`,`lat`,`lng`,`radius1`,`radius2`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                             @NonNull final GeoZone value) {
                // A null id or appKey is bound as SQL NULL instead of being passed to bindString;
                // the coordinates go in as doubles and the int radii widen to longs.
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
            // The whole list goes in under one transaction, so if any row fails, none of the list
            // is kept.
            __insertionAdapterOfGeoZone.insert(zones);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it goes back to the shared slot whether the delete succeeds or
        // throws.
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

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
