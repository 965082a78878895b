package net.teldalor.brainwaves.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.R as MaterialR
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsActivity
import net.teldalor.brainwaves.app.features.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class SettingsTest : AppTest() {

    private lateinit var screen: ActivityController<OscillatorsActivity>
    private lateinit var settings: SettingsActivity

    /** Opens the settings from the oscillators screen's settings button. */
    private fun openSettings() {
        screen = startApp()
        screen.get().findViewById<View>(R.id.settingsButton).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        settings = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
    }

    private fun field(id: Int) = settings.findViewById<EditText>(id)

    /** Saves the two fields and returns the Snackbar's message, once the previous one is gone. */
    private fun save(timer: String, range: String): String {
        idle(5_000)
        field(R.id.timerInMinutesEditText).setText(timer)
        field(R.id.hzRangeEditText).setText(range)
        settings.findViewById<View>(R.id.saveSettingsButton).performClick()
        waitUntil { true }
        return settings.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString() ?: ""
    }

    @Test
    fun showsVersionAndStoredSettings() {
        prefs.timerInMinutes = 45
        prefs.hzRange = 1000
        prefs.locked = false
        openSettings()
        assertEquals("Version 6.2.1", settings.findViewById<TextView>(R.id.appVersionTextView).text.toString())
        assertEquals("45", field(R.id.timerInMinutesEditText).text.toString())
        assertEquals("1000", field(R.id.hzRangeEditText).text.toString())
        assertFalse(settings.findViewById<Switch>(R.id.lockGainSwitch).isChecked)
        assertTrue(settings.findViewById<Switch>(R.id.darkThemeSwitch).isChecked)
    }

    @Test
    fun saveRefusesValuesOutOfRangeOrNotNumbers() {
        openSettings()
        assertEquals("Timer max is 1440 min", save("2000", "100"))
        assertEquals("1440", field(R.id.timerInMinutesEditText).text.toString())
        assertEquals("Timer min is 1 min", save("0", "100"))
        assertEquals("1", field(R.id.timerInMinutesEditText).text.toString())
        assertEquals("Max range is 20000Hz", save("10", "30000"))
        assertEquals("20000", field(R.id.hzRangeEditText).text.toString())
        assertEquals("Please check input values", save("", "100"))
        assertEquals("Please check input values", save("10", "1e3"))
        assertEquals(30, prefs.timerInMinutes)
        assertEquals(528, prefs.hzRange)
        assertFalse(settings.isFinishing)
    }

    @Test
    fun saveStoresAndRecreatesOscillatorsInTheChosenTheme() {
        openSettings()
        settings.findViewById<Switch>(R.id.lockGainSwitch).isChecked = false
        settings.findViewById<Switch>(R.id.darkThemeSwitch).isChecked = false
        save("45", "100")
        assertTrue(settings.isFinishing)
        assertEquals(45, prefs.timerInMinutes)
        assertEquals(100, prefs.hzRange)
        assertFalse(prefs.locked)
        assertFalse(prefs.darkTheme)

        val recreated = screen.get()
        assertEquals(R.style.AppTheme, shadowOf(recreated).callGetThemeResId())
        assertEquals(10000, recreated.findViewById<SeekBar>(R.id.leftWaveSeekBar).max)
        recreated.findViewById<SeekBar>(R.id.leftWaveSeekBar).progress = 10000
        recreated.findViewById<View>(R.id.leftWavePlusButton).performClick()
        waitUntil { true }
        assertEquals("100.00", recreated.findViewById<TextView>(R.id.leftWaveHzTextView).text.toString())
    }

    @Test
    fun howToUseOpensTheGuide() {
        openSettings()
        settings.findViewById<View>(R.id.howToUseButton).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.app-guide.example/howto/", started.dataString)
    }
}
