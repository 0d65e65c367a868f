/*
 * Moves the schema from version 11 to 12 by adding two nullable integer columns to Settings, so
 * existing rows read NULL for both. It then calls the Migrate_11_12 hook, which only logs.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
class AppDatabase_AutoMigration_11_12_Impl extends Migration {
  private final AutoMigrationSpec callback = new AppDatabase.Migrate_11_12();

  public AppDatabase_AutoMigration_11_12_Impl() {
    super(11, 12);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase database) {
    database.execSQL("ALTER TABLE `Settings` ADD COLUMN `minObsCount` INTEGER DEFAULT NULL");
    database.execSQL("ALTER TABLE `Settings` ADD COLUMN `minBeaconCount` INTEGER DEFAULT NULL");
    callback.onPostMigrate(database);
  }
}
