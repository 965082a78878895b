/*
 * Keeps the preset list as LiveData: it loads presets sorted by type, deletes single presets, and
 * resets storage to the default presets, then reloads.
 */
package net.teldalor.brainwaves.app.features.presets

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.teldalor.brainwaves.app.data.local.PresetRepository
import net.teldalor.brainwaves.app.models.Preset
import net.teldalor.brainwaves.app.utils.AppUtil

class PresetListViewModel(private val presetRepository: PresetRepository) : ViewModel() {
    var presetList: MutableLiveData<ArrayList<Preset>> = MutableLiveData()

    fun getAll() {
        viewModelScope.launch {
            presetList.value = presetRepository.getAllOrderByType() as ArrayList<Preset>
        }
    }

    fun deletePreset(preset: Preset) {
        viewModelScope.launch {
            presetRepository.deletePreset(preset)
            presetList.value?.remove(preset)
            // Removing from the list in place does not notify observers, so the value is set again
            // to publish the change.
            presetList.value = presetList.value
        }
    }

    fun restoreDefault() {
        viewModelScope.launch(Dispatchers.IO) {
            presetRepository.getAll().forEach {
                presetRepository.deletePreset(it)
            }

            AppUtil.getDefaultPresetList().forEach {
                presetRepository.savePreset(it)
            }

            // This starts a new coroutine on viewModelScope's main dispatcher, so the LiveData
            // value is set on the main thread.
            getAll()
        }
    }
}
