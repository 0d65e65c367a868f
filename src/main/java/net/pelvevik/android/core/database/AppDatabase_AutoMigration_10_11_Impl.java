/*
 * Moves the schema from version 10 to 11 by dropping four tables, which discards all of their
 * rows, and then runs the Migrate_10_11 hook. DROP TABLE without IF EXISTS fails if any of the
 * four tables is missing.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
class AppDatabase_AutoMigration_10_11_Impl extends Migration {
  private final AutoMigrationSpec callback = new AppDatabase.Migrate_10_11();

  public AppDatabase_AutoMigration_10_11_Impl() {
    super(10, 11);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase database) {
    database.execSQL("DROP TABLE `BluetoothObservation`");
    database.execSQL("DROP TABLE `LogLine`");
    database.execSQL("DROP TABLE `Step`");
    database.execSQL("DROP TABLE `Position`");
    callback.onPostMigrate(database);
  }
}
