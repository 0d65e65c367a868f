/*
 * Moves the schema from version 9 to 10 by renaming the Zone table, created in the 8-to-9 step, to
 * GeoZone while keeping its rows. It then calls the Migrate_9_10 hook, which only logs.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
class AppDatabase_AutoMigration_9_10_Impl extends Migration {
  private final AutoMigrationSpec callback = new AppDatabase.Migrate_9_10();

  public AppDatabase_AutoMigration_9_10_Impl() {
    super(9, 10);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase database) {
    database.execSQL("ALTER TABLE `Zone` RENAME TO `GeoZone`");
    callback.onPostMigrate(database);
  }
}
