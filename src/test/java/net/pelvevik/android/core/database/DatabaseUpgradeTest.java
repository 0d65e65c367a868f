/*
 * Writes a version-8 database by hand with raw SQLite and inserts one Settings row. It then opens
 * the file through Room's AppDatabase and checks that the version is now 12, the row's values have
 * survived and a column added by the migrations is null. The raw handle is closed before Room
 * opens the same file.
 */
package net.pelvevik.android.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** An installed version-8 database opens as version 12 through the auto-migrations. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    /**
     * The tables the migrations start from. Settings has the columns that are read back, and most
     * other tables have only an id. The INSERT leaves one row with appKey, beaconUUIDs and
     * startingTx set and every other column null. If the migrations cannot take this shape, the
     * upgrade fails here.
     */
    private static final String[] VERSION_8 = {
            "CREATE TABLE `DataCollectionArea` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `Settings` (`appKey` TEXT NOT NULL, `beaconUUIDs` TEXT, `beaconNIDs` TEXT, `bluetoothCycleOnTime` INTEGER, `bluetoothCycleOffTime` INTEGER, `sendRawData` INTEGER, `sendPositionData` INTEGER, `sendBeaconBatteryLevel` INTEGER, `startingTx` REAL, `foregroundOnly` INTEGER, `geoEnabled` INTEGER, `geoMediumFrequency` INTEGER, `geoHighFrequency` INTEGER, PRIMARY KEY(`appKey`))",
            "CREATE TABLE `BluetoothObservation` (`id` INTEGER PRIMARY KEY)",
            "CREATE TABLE `LogLine` (`id` INTEGER PRIMARY KEY)",
            "CREATE TABLE `Step` (`id` INTEGER PRIMARY KEY)",
            "CREATE TABLE `Position` (`id` INTEGER PRIMARY KEY)",
            // As AppDatabase_Impl.createAllTables makes them: no migration touches these.
            "CREATE TABLE IF NOT EXISTS `Beacon` (`rfid` TEXT NOT NULL, `surfaceId` TEXT, `encryptedString` TEXT, `preEncryptedValueLength` INTEGER NOT NULL, `appKey` TEXT, `beaconType` TEXT, PRIMARY KEY(`rfid`))",
            "CREATE TABLE IF NOT EXISTS `Surface` (`surfaceId` TEXT NOT NULL, `name` TEXT, `originLat` REAL NOT NULL, `originLng` REAL NOT NULL, `appKey` TEXT, `floor` INTEGER, `geoConversion` INTEGER NOT NULL, `xCorrectionScale` REAL, `yCorrectionScale` REAL, `type` TEXT, `versions` INTEGER, `zoom` INTEGER, `maxX` REAL, `minY` REAL, `xScalingFactor` REAL, `yScalingFactor` REAL, PRIMARY KEY(`surfaceId`))",
            "CREATE TABLE IF NOT EXISTS `SDKStatus` (`deviceId` TEXT NOT NULL, `deviceModel` TEXT, `deviceOs` TEXT, `osVersion` TEXT, `sdkVersion` TEXT, `buildVersion` INTEGER NOT NULL, `Mode` TEXT, `modules` TEXT, `userPermissions` TEXT, `manifestEntries` TEXT, `aliasKeys` TEXT, `ipsGenerated` TEXT, `gpsGenerated` TEXT, `gpsInZoneGenerated` TEXT, `bluetooth` TEXT, PRIMARY KEY(`deviceId`))",
            "INSERT INTO `Settings` (`appKey`, `beaconUUIDs`, `startingTx`) VALUES ('key-8', 'u1,u2', -59.0)",
    };

    @Test
    public void version8DatabaseOpensAsVersion12WithItsSettings() {
        Application application = RuntimeEnvironment.getApplication();
        // Room resolves the name "installed.db" to this same path, so the file written here is the
        // one the builder opens.
        File file = application.getDatabasePath("installed.db");
        // The databases directory may not exist yet in a fresh test application.
        file.getParentFile().mkdirs();
        SQLiteDatabase installed = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : VERSION_8) {
            installed.execSQL(sql);
        }
        // setVersion stores SQLite's user_version, which Room reads as the start of the migration
        // path from 8 to 12.
        installed.setVersion(8);
        // Closing releases the file before Room opens it.
        installed.close();

        // Queries are allowed on the main thread because the test runs there. The next line's
        // getReadableDatabase is what opens the file and runs the migrations.
        AppDatabase database = Room.databaseBuilder(application, AppDatabase.class, "installed.db").allowMainThreadQueries().build();
        SupportSQLiteDatabase opened = database.getOpenHelper().getReadableDatabase();
        try (Cursor settings = opened.query("SELECT appKey, beaconUUIDs, startingTx, minObsCount FROM Settings")) {
            assertEquals(12, opened.getVersion());
            assertTrue(settings.moveToFirst());
            assertEquals("key-8", settings.getString(0));
            assertEquals("u1,u2", settings.getString(1));
            assertEquals(-59.0, settings.getDouble(2), 0);
            assertTrue(settings.isNull(3)); // a column the migrations added
        }
        // Closing the database keeps the open file from carrying into later tests.
        database.close();
    }
}
