/*
 * Room access to the Beacon table: a bulk insert and a clear.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.Beacon;

@Dao
public interface BeaconDao {

    /**
     * A beacon whose primary key is already stored replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Beacon> beacons);

    @Query("DELETE from Beacon")
    void deleteAll();

}
