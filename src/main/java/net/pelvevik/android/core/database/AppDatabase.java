/*
 * Declares a Room database with five entity tables at schema version 12 and one abstract DAO
 * accessor for each table. It also declares the auto-migration chain 8 to 9, 9 to 10, 10 to 11 and
 * 11 to 12. Each nested spec only logs after its step's SQL has run, and the migration classes in
 * this package create these specs and call onPostMigrate as the last step of migrate. No step
 * starts below 8, so this declaration gives no path from an earlier version.
 */
package net.pelvevik.android.core.database;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.AutoMigration;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.AutoMigrationSpec;
import androidx.sqlite.db.SupportSQLiteDatabase;

import net.pelvevik.android.core.SDKStatus;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

/**
 * Moving to version 13 needs a new AutoMigration entry from 12, and Room needs the exported
 * schemas of both versions to work out the difference.
 */
@Database(version = 12, entities = {Beacon.class, Settings.class, Surface.class, GeoZone.class, SDKStatus.class}, autoMigrations = {
        @AutoMigration(from = 8, to = 9, spec = AppDatabase.Migrate_8_9.class),
        @AutoMigration(from = 9, to = 10, spec = AppDatabase.Migrate_9_10.class),
        @AutoMigration(from = 10, to = 11, spec = AppDatabase.Migrate_10_11.class),
        @AutoMigration(from = 11, to = 12, spec = AppDatabase.Migrate_11_12.class)
})
public abstract class AppDatabase extends RoomDatabase {
    // Room supplies the bodies of these abstract accessors; SDKStatusDao_Impl in this package is
    // the one for sdkStatusDao.
    public abstract BeaconDao beaconDao();

    public abstract SettingsDao settingsDao();

    public abstract SurfaceDao surfaceDao();

    public abstract ZoneDao zoneDao();

    public abstract SDKStatusDao sdkStatusDao();

    // The specs are static nested classes, so the migration classes can create them with no
    // AppDatabase instance, and package-private, so only this package can create them.
    static class Migrate_8_9 implements AutoMigrationSpec {
        @Override
        public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
            // All four specs log under the same tag, so only the message text shows which step
            // finished.
            Log.i("APP", "Finished migration 8 to 9");
            // Invoked once auto migration is done
        }
    }

    static class Migrate_9_10 implements AutoMigrationSpec {
        @Override
        public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
            Log.i("APP", "Finished migration 9 to 10");
            // Invoked once auto migration is done
        }
    }

    static class Migrate_10_11 implements AutoMigrationSpec {
        @Override
        public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
            Log.i("APP", "Finished migration 10 to 11");
            // Invoked once auto migration is done
        }
    }

    static class Migrate_11_12 implements AutoMigrationSpec {
        @Override
        public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
            Log.i("APP", "Finished migration 11 to 12");
            // Invoked once auto migration is done
        }
    }
}
