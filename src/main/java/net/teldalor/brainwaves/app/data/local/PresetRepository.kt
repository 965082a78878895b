/*
 * Suspend contract for listing, finding, saving and deleting presets, keeping callers independent
 * of the DAO.
 */
package net.teldalor.brainwaves.app.data.local

import net.teldalor.brainwaves.app.models.Preset

interface PresetRepository {

    suspend fun getAll(): List<Preset>
    suspend fun getAllOrderByType(): List<Preset>
    suspend fun savePreset(preset: Preset)
    suspend fun deletePreset(preset: Preset)
    suspend fun findById(id: Long): Preset
}
