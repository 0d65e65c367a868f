/*
 * Moves the schema from version 8 to 9. It drops one table, creates Zone, rebuilds Settings by
 * copying it into a new table and renaming that table, and then calls the Migrate_8_9 hook. The
 * order matters: the copy must read the old Settings before it is dropped, and the rename needs
 * the name Settings to be free.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
class AppDatabase_AutoMigration_8_9_Impl extends Migration {
  private final AutoMigrationSpec callback = new AppDatabase.Migrate_8_9();

  public AppDatabase_AutoMigration_8_9_Impl() {
    super(8, 9);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase database) {
    database.execSQL("DROP TABLE `DataCollectionArea`");
    database.execSQL("CREATE TABLE IF NOT EXISTS `Zone` (`id` TEXT NOT NULL, `appKey` TEXT, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `radius1` INTEGER NOT NULL, `radius2` INTEGER NOT NULL, PRIMARY KEY(`id`))");
    // SQLite cannot change an existing column's constraints in place, so a new table is built with
    // the target layout, with appKey as a NOT NULL primary key.
    database.execSQL("CREATE TABLE IF NOT EXISTS `_new_Settings` (`appKey` TEXT NOT NULL, `beaconUUIDs` TEXT, `beaconNIDs` TEXT, `bluetoothCycleOnTime` INTEGER, `bluetoothCycleOffTime` INTEGER, `sendRawData` INTEGER, `sendPositionData` INTEGER, `sendBeaconBatteryLevel` INTEGER, `startingTx` REAL, `foregroundOnly` INTEGER, `geoEnabled` INTEGER, `geoMediumFrequency` INTEGER, `geoHighFrequency` INTEGER, PRIMARY KEY(`appKey`))");
    // The columns are matched by name, and each list only has to be in the same order as the
    // other. Any old column that is not listed is lost when Settings is dropped, and an old row
    // with a null appKey breaks the NOT NULL rule and stops the insert.
    database.execSQL("INSERT INTO `_new_Settings` (`startingTx`,`sendPositionData`,`geoEnabled`,`geoMediumFrequency`,`geoHighFrequency`,`bluetoothCycleOffTime`,`sendBeaconBatteryLevel`,`foregroundOnly`,`sendRawData`,`beaconUUIDs`,`bluetoothCycleOnTime`,`appKey`,`beaconNIDs`) SELECT `startingTx`,`sendPositionData`,`geoEnabled`,`geoMediumFrequency`,`geoHighFrequency`,`bluetoothCycleOffTime`,`sendBeaconBatteryLevel`,`foregroundOnly`,`sendRawData`,`beaconUUIDs`,`bluetoothCycleOnTime`,`appKey`,`beaconNIDs` FROM `Settings`");
    database.execSQL("DROP TABLE `Settings`");
    database.execSQL("ALTER TABLE `_new_Settings` RENAME TO `Settings`");
    callback.onPostMigrate(database);
  }
}
