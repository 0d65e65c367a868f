/*
 * Implements BeaconDao on a RoomDatabase. The constructor builds two reusable statements: an
 * INSERT OR REPLACE adapter that maps each Beacon's getters onto six placeholders, and a shared
 * DELETE of the whole table. Each interface method runs one of them inside its own database
 * transaction. Only beaconType passes through DatabaseConverters; every other value is bound as it
 * is, with a null reference written as NULL.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;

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
        // The adapter keeps one compiled INSERT and calls bind once per Beacon, so every row of a
        // list reuses the same query.
        this.__insertionAdapterOfBeacon = new EntityInsertionAdapter<Beacon>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Beacon` (`rfid`,`surfaceId`,`encryptedString`,`preEncryptedValueLength`,`appKey`,`beaconType`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                             @NonNull final Beacon value) {
                // Placeholder indices are 1-based and follow the column list in createQuery: rfid
                // is 1, surfaceId 2, and so on up to beaconType at 6.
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
                // There is no null branch, so this column always receives a number, stored as a
                // SQLite INTEGER.
                stmt.bindLong(4, value.getPreEncryptedValueLength());
                if (value.getAppKey() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAppKey());
                }
                // The type is stored by name through DatabaseConverters.
                final String _tmp = DatabaseConverters.fromBeaconType(value.getBeaconType());
                // fromBeaconType returns null for a null type, so the column becomes NULL rather
                // than the text "null".
                if (_tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp);
                }
            }
        };
        // A single DELETE is compiled once and handed out by acquire to every deleteAll call.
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
            // Each element is bound and executed in list order. An empty list inserts nothing, and
            // the transaction still commits.
            __insertionAdapterOfBeacon.insert(beacons);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction opens and released in finally after it
        // ends, so it goes back for reuse even when the delete throws.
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

    // Empty because the DatabaseConverters calls in bind are static, so no converter instance has
    // to be supplied.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
