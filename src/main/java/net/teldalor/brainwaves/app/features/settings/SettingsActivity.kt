/*
 * Shows the app's settings form, filled from AppPreferences, and writes the values back only after
 * they pass checks. The theme is chosen from the stored preference before the screen is built.
 * Pressing save runs validateValues, which rejects an out-of-range value by showing a Snackbar,
 * putting the limit into the field and stopping. Otherwise saveChanges stores all four values,
 * posts a RecreateTheme event on the RxBus and closes the screen.
 */
package net.teldalor.brainwaves.app.features.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.data.AppPreferences
import net.teldalor.brainwaves.app.events.Events
import net.teldalor.brainwaves.app.events.RxBus

import org.koin.android.ext.android.inject

class SettingsActivity : AppCompatActivity() {

    val appPreferences: AppPreferences by inject()
    val rxBus: RxBus by inject()
    lateinit var contextView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to run before super.onCreate and setContentView, or the views that are
        // already inflated keep the old theme.
        if (appPreferences.darkTheme) {
            setTheme(R.style.AppDarkTheme)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // This is the root content view and serves as the Snackbar anchor; it is lateinit, so it
        // must be set before any click handler can reach validateValues.
        contextView = findViewById(android.R.id.content)
        populateViews()

        findViewById<Button>(R.id.saveSettingsButton).setOnClickListener {
            validateValues()
        }

        findViewById<Button>(R.id.howToUseButton).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://www.app-guide.example/howto/")
            }
            startActivity(intent)
        }
    }

    fun populateViews() {
        findViewById<TextView>(R.id.appVersionTextView).text = getString(R.string.app_version, "6.2.1")
        // The number fields hold text, and saveChanges parses it back with toInt.
        findViewById<EditText>(R.id.timerInMinutesEditText).setText(appPreferences.timerInMinutes.toString())
        findViewById<Switch>(R.id.lockGainSwitch).isChecked = appPreferences.locked
        findViewById<EditText>(R.id.hzRangeEditText).setText(appPreferences.hzRange.toString())
        findViewById<Switch>(R.id.darkThemeSwitch).isChecked = appPreferences.darkTheme
    }

    fun saveChanges() {
        // Parsing here is unchecked, so the method relies on validateValues having already parsed
        // the same text.
        appPreferences.timerInMinutes = findViewById<EditText>(R.id.timerInMinutesEditText).text.toString().toInt()
        appPreferences.locked = findViewById<Switch>(R.id.lockGainSwitch).isChecked
        appPreferences.hzRange = findViewById<EditText>(R.id.hzRangeEditText).text.toString().toInt()
        appPreferences.darkTheme = findViewById<Switch>(R.id.darkThemeSwitch).isChecked

        // The event is sent on every save, even when darkTheme did not change.
        rxBus.send(Events.RecreateTheme())

        finish()
    }

    private fun validateValues() {
        // Besides empty or non-numeric text, a number beyond Int range, such as 12345678901, also
        // makes toInt throw, and then nothing is saved.
        try {
            val timerInMinutes = findViewById<EditText>(R.id.timerInMinutesEditText).text.toString().toInt()
            // For example, 2000 shows the message and resets the field to 1440 without saving, so
            // the user has to press save again.
            if (timerInMinutes > 1440) {
                Snackbar.make(contextView, "Timer max is 1440 min", Snackbar.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.timerInMinutesEditText).setText("1440")
                return
            }
            if (timerInMinutes == 0) {
                Snackbar.make(contextView, "Timer min is 1 min", Snackbar.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.timerInMinutesEditText).setText("1")
                return
            }

            // hzRange is read only after the timer passes its checks, so when both values are bad
            // only the timer is reported.
            val hzRange = findViewById<EditText>(R.id.hzRangeEditText).text.toString().toInt()
            if (hzRange > 20000) {
                Snackbar.make(contextView, "Max range is 20000Hz", Snackbar.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.hzRangeEditText).setText("20000")
                return
            }

            saveChanges()

        } catch (e: Exception) {
            // Non-numeric or empty input
            Snackbar.make(contextView, "Please check input values", Snackbar.LENGTH_SHORT).show()
        }
    }
}
