/*
 * Passes preset reads and deletes straight to PresetDao; saving first fills in derived and default
 * fields.
 */
package net.teldalor.brainwaves.app.data.local

import net.teldalor.brainwaves.app.models.Preset
import net.teldalor.brainwaves.app.utils.AppUtil

class PresetRepositoryImpl(private val presetDao: PresetDao) : PresetRepository {
    override suspend fun getAll(): List<Preset> {
        return presetDao.getAll()
    }

    override suspend fun getAllOrderByType(): List<Preset> {
        return presetDao.getAllOrderByType()
    }

    override suspend fun savePreset(preset: Preset) {
        // The type is recomputed by AppUtil on every save, overwriting any value the caller set.
        preset.type = AppUtil.getPresetTypeString(preset)
        // Only an empty name becomes "My preset"; a name of spaces is kept as is.
        if (preset.name.isEmpty()) {
            preset.name = "My preset"
        }
        presetDao.save(preset)
    }

    override suspend fun deletePreset(preset: Preset) {
        presetDao.delete(preset)
    }

    override suspend fun findById(id: Long): Preset {
        return presetDao.findById(id)
    }
}
