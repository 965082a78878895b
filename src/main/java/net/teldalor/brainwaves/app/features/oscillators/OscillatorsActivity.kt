/*
 * Runs the two-oscillator screen, where the user sets a left and a right frequency and gain, plays
 * or stops the audio, starts a timer and loads or saves presets. Seek bars, plus and minus buttons
 * and typed dialogs push values into OscillatorsViewModel, and its LiveData for preset, gain and
 * timer text flows back into the views. Frequencies travel as integer hundredths of a hertz, so
 * seek-bar progress and preset wave values share that unit. The activity starts AudioService in
 * onCreate and stops it in onDestroy, and it listens on the RxBus to stop playback or rebuild the
 * theme.
 */
package net.teldalor.brainwaves.app.features.oscillators

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.events.Events
import net.teldalor.brainwaves.app.events.RxBus
import net.teldalor.brainwaves.app.features.presets.PresetListActivity
import net.teldalor.brainwaves.app.features.settings.SettingsActivity
import net.teldalor.brainwaves.app.service.AudioService
import net.teldalor.brainwaves.app.utils.AppUtil
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class OscillatorsActivity : AppCompatActivity() {

    /**
     * Holds the preset, gain and timer state; the activity also reads its preset and
     * appPreferences directly when building dialogs and slider ranges.
     */
    val oscillatorsViewModel by viewModel<OscillatorsViewModel>()
    val rxBus : RxBus by inject()
    /**
     * Request code passed to startActivityForResult when the preset list opens; onActivityResult
     * branches only on the result code.
     */
    val PRESET_LIST_ACTIVITY = 100
    /**
     * Local record of whether audio is playing, flipped only by switchPlayButtonState and cleared
     * by finishApp, so the button label and icon follow it.
     */
    var isPlaying = false
    private val compositeDisposable = CompositeDisposable()
    /**
     * Each view below is looked up on first access, which has to come after setContentView in
     * onCreate.
     */
    private val presetNameTextView by lazy { findViewById<TextView>(R.id.presetNameTextView) }
    private val presetCardView by lazy { findViewById<CardView>(R.id.presetCardView) }
    private val presetResultTextView by lazy { findViewById<TextView>(R.id.presetResultTextView) }
    private val waveTypeTextView by lazy { findViewById<TextView>(R.id.waveTypeTextView) }
    private val leftWaveHzTextView by lazy { findViewById<TextView>(R.id.leftWaveHzTextView) }
    private val rightWaveHzTextView by lazy { findViewById<TextView>(R.id.rightWaveHzTextView) }
    private val leftWaveSeekBar by lazy { findViewById<SeekBar>(R.id.leftWaveSeekBar) }
    private val rightWaveSeekBar by lazy { findViewById<SeekBar>(R.id.rightWaveSeekBar) }
    private val leftWaveMinusButton by lazy { findViewById<Button>(R.id.leftWaveMinusButton) }
    private val leftWavePlusButton by lazy { findViewById<Button>(R.id.leftWavePlusButton) }
    private val rightWaveMinusButton by lazy { findViewById<Button>(R.id.rightWaveMinusButton) }
    private val rightWavePlusButton by lazy { findViewById<Button>(R.id.rightWavePlusButton) }
    private val leftWaveGainSeekBar by lazy { findViewById<SeekBar>(R.id.leftWaveGainSeekBar) }
    private val rightWaveGainSeekBar by lazy { findViewById<SeekBar>(R.id.rightWaveGainSeekBar) }
    private val leftWaveGainTextView by lazy { findViewById<TextView>(R.id.leftWaveGainTextView) }
    private val rightWaveGainTextView by lazy { findViewById<TextView>(R.id.rightWaveGainTextView) }
    private val playStopButton by lazy { findViewById<MaterialButton>(R.id.playStopButton) }
    private val timerButton by lazy { findViewById<Button>(R.id.timerButton) }
    private val openPresetsButton by lazy { findViewById<Button>(R.id.openPresetsButton) }
    private val settingsButton by lazy { findViewById<Button>(R.id.settingsButton) }

    override fun onCreate(savedInstanceState: Bundle?) {

        //retrieve the preferences theme on the activity baseTheme style
        if (oscillatorsViewModel.isDarkTheme()) {
            this.setTheme(R.style.AppDarkTheme)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oscillators)
        setSustainedPerformanceMode()
        startAudioService()

        //listen to bus events
        compositeDisposable.add(rxBus.toObserverable().subscribeOn(Schedulers.io()).subscribe({event ->
            if (event is Events.FinishApp) {
                finishApp()
            }
            if(event is Events.RecreateTheme) {
                recreate()
            }
        }))

        // A preset named "Tap to Save" is styled as a tappable card that opens savePresetDialog;
        // any other name is shown plainly and the card is not clickable. Wave values are
        // hundredths of a hertz, so leftWave 1050 shows "10.50" and sets seek-bar progress to
        // 1050.
        oscillatorsViewModel.presetLiveDataView.observe(this) { preset ->

            preset?.let {

                if (preset.name.contentEquals("Tap to Save")) {
                    presetNameTextView.setTextColor(
                        ContextCompat.getColor(presetNameTextView.context, R.color.primaryDarkColor)
                    )
                    presetNameTextView.background = ContextCompat.getDrawable(presetNameTextView.context,R.drawable.background_rounded_white)
                    presetCardView.isClickable = true
                } else {
                    presetNameTextView.setTextColor(
                        ContextCompat.getColor(presetNameTextView.context, R.color.primaryColor)
                    )
                    presetNameTextView.background = null
                    presetCardView.isClickable = false
                }

                presetNameTextView.text = preset.name
                rightWaveHzTextView.text = formatWaveStringFloat(preset.rightWave.toFloat())
                rightWaveSeekBar.progress = preset.rightWave
                leftWaveHzTextView.text = formatWaveStringFloat(preset.leftWave.toFloat())
                leftWaveSeekBar.progress = preset.leftWave
                presetResultTextView.text = preset.result
                waveTypeTextView.text = preset.type
            }
        }

        // The pair holds left then right gain; the labels use integer division, so a gain of
        // 25,000,000 shows "2" and anything below 10,000,000 shows "0".
        oscillatorsViewModel.gain.observe(this){gain ->
            leftWaveGainSeekBar.progress = gain.first
            rightWaveGainSeekBar.progress = gain.second

            leftWaveGainTextView.text = (gain.first / 10_000_000).toString()
            rightWaveGainTextView.text = (gain.second / 10_000_000).toString()

        }

        // "time_finished" is replaced by the label "fade out"; any other string is shown
        // unchanged.
        oscillatorsViewModel.timerText.observe(this) { timer ->
            when (timer) {
                "time_finished" -> timerButton.text = "fade out"
                else -> timerButton.text = timer
            }
        }

        //get last loaded preset
        oscillatorsViewModel.getLastUsedPreset()

        initComponents()
    }

    /**
     * Wires every control to the view model; it is called once the layout is set, so the lazy
     * views resolve.
     */
    private fun initComponents() {

        //reset timer display
        oscillatorsViewModel.resetTimerView()

        //recover max hz range from preferences
        setOscillatorsSlidersMaxFromPrefs()

        openPresetsButton.setOnClickListener {
            startActivityForResult(
                Intent(this, PresetListActivity::class.java),
                PRESET_LIST_ACTIVITY
            )

        }

        setupFineAdjustButtons()

        // fromUser is not checked, so progress set by the preset observer also reaches
        // setLeftWaveHz. Only on release is the preset name cleared and the preset saved to
        // preferences, which makes the card show the unsaved state.
        leftWaveSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                oscillatorsViewModel.setLeftWaveHz(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                oscillatorsViewModel.setPresetName(null)
                oscillatorsViewModel.saveCurrentPresetInPreferences()
            }
        })

        rightWaveSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                oscillatorsViewModel.setRightWaveHz(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                oscillatorsViewModel.setPresetName(null)
                oscillatorsViewModel.saveCurrentPresetInPreferences()
            }
        })

        // Gain is pushed on every move, but saveCurrentGains runs only when the drag ends.
        leftWaveGainSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                oscillatorsViewModel.setLeftWaveGain(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                oscillatorsViewModel.saveCurrentGains()
            }
        })

        rightWaveGainSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                oscillatorsViewModel.setRightWaveGain(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                oscillatorsViewModel.saveCurrentGains()
            }
        })

        presetCardView.setOnClickListener {
            savePresetDialog()
        }

        playStopButton.setOnClickListener {
           switchPlayButtonState()
        }

        // Playback is stopped and any countdown or fade-out is cancelled before settings opens.
        settingsButton.setOnClickListener {
            if (isPlaying) {
                switchPlayButtonState()
            }
            oscillatorsViewModel.cancelCountDown()
            oscillatorsViewModel.cancelFadeout()

            startActivity(Intent(this, SettingsActivity::class.java))
        }

        timerButton.setOnClickListener {
            oscillatorsViewModel.startCountDown()
        }

        leftWaveHzTextView.setOnClickListener{
            setLeftWaveDialog()
        }
        rightWaveHzTextView.setOnClickListener{
            setRightWaveDialog()
        }
    }

    /**
     * prepareAudioEngine runs on every toggle in both directions. The branch reads isPlaying
     * before it is flipped, so the label names the next action: "Stop" while playing and "Play"
     * while stopped.
     */
    private fun switchPlayButtonState(){

        oscillatorsViewModel.prepareAudioEngine()

        if (isPlaying) {
            playStopButton.text = "Play"
            playStopButton.setIcon(this.getDrawable(R.drawable.ic_play_arrow_black_24dp))
            oscillatorsViewModel.stopAudio()
        } else {
            playStopButton.text = "Stop"
            playStopButton.setIcon(this.getDrawable(R.drawable.ic_stop_black_24dp))
            oscillatorsViewModel.startAudio()
        }

        isPlaying = !isPlaying
    }

    private fun setupFineAdjustButtons() {
        rightWaveMinusButton.setOnClickListener {
            oscillatorsViewModel.decreaseRightWave()
        }
        rightWavePlusButton.setOnClickListener {
            oscillatorsViewModel.increaseRightWave()
        }
        leftWaveMinusButton.setOnClickListener {
            oscillatorsViewModel.decreaseLeftWave()
        }
        leftWavePlusButton.setOnClickListener {
            oscillatorsViewModel.increaseLeftWave()
        }
    }

    //values in hertz have to be * 100 so the SeekBar can hold decimal positions.
    private fun setOscillatorsSlidersMaxFromPrefs() {
        // With hzRange 40 the max is 4000, which gives steps of 0.01 Hz.
        leftWaveSeekBar.max = oscillatorsViewModel.appPreferences.hzRange * 100
        rightWaveSeekBar.max = oscillatorsViewModel.appPreferences.hzRange * 100
    }

    private fun startAudioService() {
        // From Android O onward, starting a service from an app needs startForegroundService, and
        // the service must then call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(applicationContext, AudioService::class.java))
        } else {
            startService(Intent(applicationContext, AudioService::class.java))
        }
    }

    /**
     * On RESULT_OK the "id" extra selects the preset; the !! throws if the Intent or its extras
     * are null. When extras exist but lack "id", getInt yields 0, which is looked up as id 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == RESULT_OK) {
            val id: Int? = data?.extras?.getInt("id")

            oscillatorsViewModel.findPresetById(id!!.toLong())
        }
    }

    /**
     * Turns hundredths of a hertz into hertz with two decimals, for example 1050 becomes "10.50";
     * Locale.US makes the separator a dot.
     */
    private fun formatWaveStringFloat(wave : Float): String {
        return String.format(Locale.US, "%.2f", wave / 100)
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
        // Stopping the service here ties the audio service's life to this activity.
        stopService(Intent(applicationContext, AudioService::class.java))
    }

    private fun setSustainedPerformanceMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This window call exists only from API 24 (N), hence the version check.
            window.setSustainedPerformanceMode(true)
        }
    }

    /**
     * Mirrors the stop branch of switchPlayButtonState without calling prepareAudioEngine, and
     * also clears the fade-out flag and the timer label.
     */
    private fun finishApp() {
        playStopButton.text = "Play"
        playStopButton.setIcon(this.getDrawable(R.drawable.ic_play_arrow_black_24dp))
        oscillatorsViewModel.stopAudio()
        isPlaying = false
        oscillatorsViewModel.isFadingOut = false
        oscillatorsViewModel.resetTimerView()
    }

    /**
     * The dialog summarises the current preset through AppUtil: the wave difference, the type, and
     * both frequencies in hertz. Save reads the name from the EditText when it is clicked and
     * passes it to savePreset.
     */
    private fun savePresetDialog() {

        val builder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_save_preset, null)
        val waveDiffInfoTextView = dialogView.findViewById<TextView>(R.id.waveDiffInfoTextView)
        val waveTypeInfoTextView = dialogView.findViewById<TextView>(R.id.waveTypeInfoTextView)
        val leftWaveTextView = dialogView.findViewById<TextView>(R.id.leftWaveInfoTextView)
        val rightWaveTextView = dialogView.findViewById<TextView>(R.id.rightWaveInfoTextView)

        waveDiffInfoTextView.text = AppUtil.formatResultWave(oscillatorsViewModel.preset)
        waveTypeInfoTextView.text = AppUtil.getPresetTypeString(oscillatorsViewModel.preset)
        leftWaveTextView.text = AppUtil.formatWaveStringFloat(oscillatorsViewModel.preset.leftWave.toFloat())
        rightWaveTextView.text = AppUtil.formatWaveStringFloat(oscillatorsViewModel.preset.rightWave.toFloat())

        builder.setView(dialogView)
            .setPositiveButton("Save") { _, _ ->

                val savePresetNameTextView =
                    dialogView.findViewById<EditText>(R.id.presetNameEditText)

                oscillatorsViewModel.savePreset(savePresetNameTextView.text.toString())

            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
        val dialog = builder.create()
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon as the dialog shows.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        dialog.show()
    }

    /**
     * Pre-fills the current left frequency in hertz. Save accepts values above 0 and up to hzRange
     * and converts them to truncated hundredths, so 7.5 becomes 750. Text that is not a number
     * throws in toFloat and shows "Invalid Number". Unlike a seek-bar release, this neither clears
     * the preset name nor saves to preferences.
     */
    private fun setLeftWaveDialog(){

        val builder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_set_left, null)
        val inputField  = dialogView.findViewById<TextView>(R.id.setLeftWaveEditText)

        inputField.text = AppUtil.formatWaveStringFloat(oscillatorsViewModel.preset.leftWave.toFloat())

        builder.setView(dialogView)
            .setPositiveButton("Set L") { _, _ ->
                try {
                    val maxValue = oscillatorsViewModel.appPreferences.hzRange
                    val valueTyped = inputField.text.toString().toFloat()
                    if (valueTyped > 0 && valueTyped <= maxValue) {
                        val progressValue: Int = (100f * valueTyped).toInt()
                        oscillatorsViewModel.setLeftWaveHz(progressValue)
                    } else {
                        Toast.makeText(this, "Use a value between 1 and $maxValue", Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Invalid Number", Toast.LENGTH_SHORT).show()
            }
        }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
        val dialog = builder.create()
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        dialog.show()
    }

    /**
     * Same flow as setLeftWaveDialog, but it reads and writes the right frequency through
     * setRightWaveHz.
     */
    private fun setRightWaveDialog(){

        val builder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_set_right, null)
        val inputField  = dialogView.findViewById<TextView>(R.id.setRightWaveEditText)

        inputField.text = AppUtil.formatWaveStringFloat(oscillatorsViewModel.preset.rightWave.toFloat())

        builder.setView(dialogView)
            .setPositiveButton("Set R") { _, _ ->
                try {
                    val maxValue = oscillatorsViewModel.appPreferences.hzRange
                    val valueTyped = inputField.text.toString().toFloat()
                    if (valueTyped > 0 && valueTyped <= maxValue){
                        val progressValue : Int = (100f * valueTyped).toInt()
                        oscillatorsViewModel.setRightWaveHz(progressValue)
                    } else {
                        Toast.makeText(this, "Use a value between 1 and $maxValue", Toast.LENGTH_SHORT).show()
                    }
                } catch (e:Exception){
                    Toast.makeText(this, "Invalid Number", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
        val dialog = builder.create()
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        dialog.show()
    }
}
