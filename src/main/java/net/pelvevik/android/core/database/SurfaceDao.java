/*
 * Room access to the Surface table: a bulk insert and a clear.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.Surface;

@Dao
public interface SurfaceDao {

    /**
     * Inserts each surface, and one matching a stored primary key replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Surface> surfaces);

    @Query("DELETE from Surface")
    void deleteAll();

}
