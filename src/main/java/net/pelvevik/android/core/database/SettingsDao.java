/*
 * Room access to the Settings table: a single-row insert and a clear.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import net.pelvevik.android.core.modules.Settings;

@Dao
public interface SettingsDao {

    /**
     * A row with a conflicting primary key replaces the stored settings.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Settings settings);

    @Query("DELETE from Settings")
    void deleteAll();

}
