/*
 * Backs the launch screen by seeding stored presets on first run and exposing the saved theme
 * choice.
 */
package net.teldalor.brainwaves.app.features.init

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.teldalor.brainwaves.app.data.AppPreferences
import net.teldalor.brainwaves.app.data.local.PresetRepository
import net.teldalor.brainwaves.app.utils.AppUtil
import net.teldalor.brainwaves.app.utils.logCoroutine

class InitViewModel(val presetRepository: PresetRepository,
                    val appPreferences: AppPreferences) : ViewModel() {

  fun populateDefaultPresets(){
    // Runs the repository calls on the IO dispatcher in viewModelScope, so the work stops when the
    // ViewModel is cleared.
    viewModelScope.launch(Dispatchers.IO) {
      logCoroutine("pop-def", coroutineContext)
      // Seeds the defaults only when no presets are stored, so later launches leave existing
      // presets untouched.
      if(presetRepository.getAll().isEmpty()) {
        AppUtil.getDefaultPresetList().forEach { presetRepository.savePreset(it) }
      }
    }
  }

  /**
   * Reads the preference on every call rather than caching it.
   */
  fun isDarkTheme(): Boolean = appPreferences.darkTheme
}
