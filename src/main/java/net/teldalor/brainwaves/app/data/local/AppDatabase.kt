/*
 * Room database with only the Preset table at schema version 1, exposing PresetDao for queries.
 */
package net.teldalor.brainwaves.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import net.teldalor.brainwaves.app.models.Preset

@Database(entities = [Preset::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun presetDao(): PresetDao
}
