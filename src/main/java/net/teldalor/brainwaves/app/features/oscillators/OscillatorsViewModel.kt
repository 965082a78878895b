/*
 * Holds the state of a two-channel tone screen: a working Preset whose left and right wave values
 * are in hundredths of a hertz, a left/right gain pair, and a countdown text, each exposed as
 * LiveData. Step and setter methods change the preset, copy it into AppPreferences so
 * getPresetSavedInPreferences can rebuild it later, and send values to PlaybackEngine. Before
 * sending, frequencies are divided by 100 and gains by 1000000000. Stored presets are loaded on
 * the IO dispatcher and posted to observers. When the countdown ends it sets isFadingOut and sends
 * a StartFadeout event over the RxBus. A later startCountDown call cancels the countdown or the
 * fade and restores the saved preset and gains.
 */
package net.teldalor.brainwaves.app.features.oscillators

import android.os.CountDownTimer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.teldalor.brainwaves.app.data.AppPreferences
import net.teldalor.brainwaves.app.data.local.PresetRepository
import net.teldalor.brainwaves.app.events.Events
import net.teldalor.brainwaves.app.events.RxBus
import net.teldalor.brainwaves.app.models.Preset
import net.teldalor.brainwaves.app.service.PlaybackEngine
import net.teldalor.brainwaves.app.utils.AppUtil
import net.teldalor.brainwaves.app.utils.logCoroutine

class OscillatorsViewModel(val repository: PresetRepository,
                           val appPreferences: AppPreferences,
                           val rxBus: RxBus) : ViewModel() {
    /**
     * Shows hh:mm:ss, or "time_finished" once the countdown ends. It is written with postValue, so
     * it can be updated from any thread.
     */
    var timer = MutableLiveData<String>()
    /**
     * The first value is the left gain and the second is the right. It stays null until
     * getLastUsedPreset or a gain setter runs, and startFadeout and saveCurrentGains use !! on it.
     */
    var gainMutableLiveData = MutableLiveData<Pair<Int, Int>>()
    /**
     * This working copy is changed in place, and the same instance is posted each time.
     */
    var preset: Preset
    var presetLiveData = MutableLiveData<Preset>()
    /**
     * It is non-null only while a countdown runs, and startCountDown uses that to choose between
     * starting and cancelling.
     */
    var countDownTimer: CountDownTimer? = null
    // Wave values are kept in hundredths of a hertz
    // Read on each use: the view model outlives the recreate that follows a settings change.
    val hzRange: Int
        get() = appPreferences.hzRange * 100
    /**
     * It is set when the countdown finishes and cleared by cancelFadeout.
     */
    var isFadingOut = false

    val presetLiveDataView: LiveData<Preset>
        get() = presetLiveData

    val timerText: LiveData<String>
        get() = timer

    val gain: LiveData<Pair<Int, Int>>
        get() = gainMutableLiveData

    init {
        preset = getPresetSavedInPreferences()
    }

    fun setLastUsedPreset(id: Long) {
        appPreferences.lastUsedPreset = id
    }

    /**
     * Posts a fresh Preset built from preferences but leaves the preset field unchanged. It uses
     * setValue for the gains, so it must be called on the main thread.
     */
    fun getLastUsedPreset() {
        presetLiveData.postValue(getPresetSavedInPreferences())
        resetTimerView()
        gainMutableLiveData.value = Pair(appPreferences.leftGain, appPreferences.rightGain)
    }

    fun findPresetById(id: Long) {
        // Because this runs off the main thread, results go out with postValue.
        viewModelScope.launch(Dispatchers.IO) {
            logCoroutine("findById", coroutineContext)
            preset = repository.findById(id)

            setLastUsedPreset(id)

            // The result and type fields are filled before posting, so observers never see them
            // empty for a loaded preset.
            preset.result = AppUtil.formatResultWave(preset)

            setPresetTypeName()
            saveCurrentPresetInPreferences()

            presetLiveData.postValue(preset)
        }
    }

    fun increaseLeftWave() {
        // The allowed range is 0 to hzRange inclusive, in steps of 0.01 Hz. For example, a range
        // setting of 20 stops leftWave at 2000, which is 20.00 Hz.
        if (preset.leftWave < hzRange) {
            preset.leftWave = preset.leftWave + 1
            // Relabels the preset as "Tap to Save". That call already runs updateView, so each
            // step posts twice.
            setPresetName(null)
            saveCurrentPresetInPreferences()
            updateView()
        }
    }

    fun decreaseLeftWave() {
        if (preset.leftWave > 0) {
            preset.leftWave = preset.leftWave - 1
            setPresetName(null)
            saveCurrentPresetInPreferences()
            updateView()
        }
    }

    fun increaseRightWave() {
        if (preset.rightWave < hzRange) {
            preset.rightWave = preset.rightWave + 1
            setPresetName(null)
            saveCurrentPresetInPreferences()
            updateView()
        }
    }

    fun decreaseRightWave() {
        if (preset.rightWave > 0) {
            preset.rightWave = preset.rightWave - 1
            setPresetName(null)
            saveCurrentPresetInPreferences()
            updateView()
        }
    }

    /**
     * Recomputes the derived result and type from the current waves and then posts the preset.
     */
    fun updateView() {
        preset.result = AppUtil.formatResultWave(preset)
        setPresetTypeName()
        presetLiveData.postValue(preset)
    }

    /**
     * Unlike the step methods, this has no range check. For example, 1050 reaches the engine as
     * 10.5 Hz.
     */
    fun setLeftWaveHz(hz: Int) {
        preset.leftWave = hz
        updateView()
        saveCurrentPresetInPreferences()
        PlaybackEngine.setLeftChannelFrequency(hz.toDouble() / 100)
    }

    fun setRightWaveHz(hz: Int) {
        preset.rightWave = hz
        updateView()
        saveCurrentPresetInPreferences()
        PlaybackEngine.setRigthChannelFrequency(hz.toDouble() / 100)
    }

    /**
     * When locked, both channels show this gain, but only the left amplitude is sent. For example,
     * 500000000 becomes 0.5. Preferences are written only by saveCurrentGains.
     */
    fun setLeftWaveGain(gain: Int) {
        when {
            appPreferences.locked -> gainMutableLiveData.value = Pair(gain, gain)
            else -> gainMutableLiveData.value = Pair(gain, appPreferences.rightGain)
        }

        PlaybackEngine.setLeftChannelAmplitude(gain.toFloat() / 1000000000)
    }

    fun setRightWaveGain(gain: Int) {
        when {
            appPreferences.locked -> gainMutableLiveData.value = Pair(gain, gain)
            else -> gainMutableLiveData.value = Pair(appPreferences.leftGain, gain)
        }

        PlaybackEngine.setRightChannelAmplitude(gain.toFloat() / 1000000000)
    }

    private fun setPresetTypeName() {
        preset.type = AppUtil.getPresetTypeString(preset)
    }

    fun savePreset(name: String) {
        viewModelScope.launch {
            // Sets id to 0 before the save, and the working preset keeps that id afterwards.
            preset.id = 0
            preset.name = name

            repository.savePreset(preset)

            saveCurrentPresetInPreferences()
            updateView()
        }
    }

    /**
     * Reads the waves and gains from preferences, not from the preset field.
     */
    fun prepareAudioEngine() {
        PlaybackEngine.setLeftChannelFrequency(appPreferences.leftWave.toDouble() / 100)
        PlaybackEngine.setRigthChannelFrequency(appPreferences.rightWave.toDouble() / 100)
        PlaybackEngine.setLeftChannelAmplitude(appPreferences.leftGain.toFloat() / 1000000000)
        PlaybackEngine.setRightChannelAmplitude(appPreferences.rightGain.toFloat() / 1000000000)
    }

    fun startAudio() {
        // Replaces any unsaved slider gain or faded level with the gains stored in preferences.
        setInitialGain()
        PlaybackEngine.setToneOn(true)
        updateView()
    }

    fun stopAudio() {
        setInitialGain()
        PlaybackEngine.setToneOn(false)
        updateView()
    }

    fun setInitialGain() {
        PlaybackEngine.setLeftChannelAmplitude(appPreferences.leftGain.toFloat() / 1000000000)
        PlaybackEngine.setRightChannelAmplitude(appPreferences.rightGain.toFloat() / 1000000000)
    }

    fun isDarkTheme(): Boolean {
        return appPreferences.darkTheme
    }

    /**
     * If a fade is running, this cancels it. If a countdown is running, it cancels both. Otherwise
     * it starts a countdown. Either cancel path restores the saved preset, gains and full timer
     * text.
     */
    fun startCountDown() {
        if (isFadingOut) {
            cancelFadeout()
            getLastUsedPreset()
            updateView()
            resetTimerView()
        } else {
            if (countDownTimer != null) {
                cancelCountDown()
                cancelFadeout()
                getLastUsedPreset()
                updateView()
                resetTimerView()
            } else {
                val oneMinute: Int = 60000
                // For example, 30 minutes gives 1800000 ms, ticking every second.
                val time = appPreferences.timerInMinutes * oneMinute
                val oneSecond: Long = 1000

                countDownTimer = object : CountDownTimer(time.toLong(), oneSecond) {
                    override fun onTick(millisUntilFinished: Long) {
                        // For example, 90500 ms remaining shows "00:01:30".
                        timer.postValue(formatTime(millisUntilFinished.toInt()))
                    }

                    override fun onFinish() {
                        timer.postValue("time_finished")
                        // Clearing the reference here means the next startCountDown takes the
                        // isFadingOut branch.
                        cancelCountDown()
                        startFadeout()
                    }
                }
                countDownTimer?.start()
            }
        }
    }

    fun cancelCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    fun resetTimerView() {
        timer.postValue(formatTime(appPreferences.timerInMinutes * 60000))
    }

    /**
     * For example, 3725000 gives 1 hour, then (3725000 - 3600000) / 60000 = 2 minutes, then 5000 /
     * 1000 = 5 seconds, giving "01:02:05". Partial seconds are dropped, and hours above 99 print
     * more than two digits.
     */
    fun formatTime(time: Int): String {
        val millisDuration = time.toLong()
        val hours = millisDuration / 3600000
        var sub = hours * 3600000
        val minutes = (millisDuration - sub) / 60000
        sub += minutes * 60000
        val seconds = (millisDuration - sub) / 1000

        val mHours: String
        if (hours < 10) {
            mHours = "0$hours"
        } else {
            mHours = "$hours"
        }

        val mMinutes: String
        if (minutes < 10) {
            mMinutes = "0$minutes"
        } else {
            mMinutes = "$minutes"
        }

        val mSeconds: String
        if (seconds < 10) {
            mSeconds = "0$seconds"
        } else {
            mSeconds = "$seconds"
        }

        return "$mHours:$mMinutes:$mSeconds"
    }

    fun startFadeout() {
        isFadingOut = true
        // Passes the second gain first and the first gain second. It throws if no gain was ever
        // set.
        rxBus.send(Events.StartFadeout(
                gainMutableLiveData.value?.second!!.toFloat(),
                gainMutableLiveData.value?.first!!.toFloat()
        ))
    }

    fun cancelFadeout() {
        isFadingOut = false
        rxBus.send(Events.CancelFadeout())
    }

    fun saveCurrentGains() {
        // After this, setInitialGain, prepareAudioEngine and getLastUsedPreset use these gains.
        appPreferences.leftGain = gainMutableLiveData.value?.first!!
        appPreferences.rightGain = gainMutableLiveData.value?.second!!
    }

    fun saveCurrentPresetInPreferences() {
        // Only the waves and name are stored here, and setLastUsedPreset stores the id separately.
        appPreferences.leftWave = preset.leftWave
        appPreferences.rightWave = preset.rightWave
        appPreferences.presetName = preset.name
    }

    private fun getPresetSavedInPreferences(): Preset {
        // A missing name becomes "none". Type and result stay empty until updateView fills them.
        return Preset(
                appPreferences.lastUsedPreset,
                appPreferences.presetName ?: "none",
                "",
                appPreferences.leftWave,
                appPreferences.rightWave,
                ""
        )
    }

    fun setPresetName(name: String?) {
        // A null name means an unsaved edit, and it is labelled "Tap to Save".
        if (name != null) {
            preset.name = name
        } else {
            preset.name = "Tap to Save"
        }

        updateView()
    }
}
