/*
 * Room queries on the Preset table: lists ordered by descending id or type, one row by id, upsert
 * and delete.
 */
package net.teldalor.brainwaves.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import net.teldalor.brainwaves.app.models.Preset

@Dao
interface PresetDao {
    @Query("SELECT * FROM Preset ORDER BY id DESC")
    suspend fun getAll(): List<Preset>

    @Query("SELECT * FROM Preset ORDER BY type DESC")
    suspend fun getAllOrderByType(): List<Preset>

    @Query("SELECT * FROM Preset WHERE id = :id")
    fun findById(id: Long): Preset

    /**
     * A preset whose id already exists replaces that row, so one call both inserts and updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(preset: Preset)

    @Delete
    suspend fun delete(preset: Preset)
}
