/*
 * Declares three operations on the SDKStatus table: an insert that replaces on conflict, a delete
 * of every row, and a lookup by deviceId that returns one object.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import net.pelvevik.android.core.SDKStatus;

@Dao
public interface SDKStatusDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SDKStatus sdkStatus);

    @Query("DELETE from SDKStatus")
    void deleteAll();

    @Query("SELECT * from SDKStatus where deviceId = :deviceId")
    SDKStatus get(String deviceId);

}
