package net.teldalor.brainwaves.app

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.runBlocking
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class OscillatorsScreenTest : AppTest() {

    private lateinit var screen: OscillatorsActivity

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = screen.findViewById<View>(id).performClick()

    private fun drag(id: Int, progress: Int) {
        val bar = screen.findViewById<SeekBar>(id)
        bar.progress = progress
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        waitUntil { true }
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private fun answerDialog(fieldId: Int, input: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(fieldId)!!.setText(input)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
    }

    private fun open() {
        screen = startApp().get()
        waitUntil { true }
    }

    @Test
    fun showsLastUsedPresetStyledAsUnsaved() {
        open()
        assertEquals("Tap to Save", text(R.id.presetNameTextView))
        assertEquals("250.00", text(R.id.leftWaveHzTextView))
        assertEquals("255.00", text(R.id.rightWaveHzTextView))
        assertEquals("5.00Hz", text(R.id.presetResultTextView))
        assertEquals("Theta", text(R.id.waveTypeTextView))
        assertEquals(500_000_000, screen.findViewById<SeekBar>(R.id.leftWaveGainSeekBar).progress)
        assertEquals("50", text(R.id.rightWaveGainTextView))
        val name = screen.findViewById<TextView>(R.id.presetNameTextView)
        assertEquals(ContextCompat.getColor(screen, R.color.primaryDarkColor), name.currentTextColor)
        assertTrue(screen.findViewById<CardView>(R.id.presetCardView).isClickable)
    }

    @Test
    fun seekBarsAndFineButtonsChangeFrequencyWithinRange() {
        prefs.presetName = "Relax"
        open()
        assertEquals("Relax", text(R.id.presetNameTextView))

        drag(R.id.leftWaveSeekBar, 26000)
        assertEquals("260.00", text(R.id.leftWaveHzTextView))
        assertEquals("5.00Hz", text(R.id.presetResultTextView))
        assertEquals("Tap to Save", text(R.id.presetNameTextView))
        assertEquals("Tap to Save", prefs.presetName)
        assertEquals(26000, prefs.leftWave)

        click(R.id.rightWavePlusButton)
        waitUntil { true }
        assertEquals("255.01", text(R.id.rightWaveHzTextView))
        assertEquals("4.99Hz", text(R.id.presetResultTextView))
        assertEquals(25501, prefs.rightWave)

        drag(R.id.rightWaveSeekBar, 52800)
        click(R.id.rightWavePlusButton)
        drag(R.id.leftWaveSeekBar, 0)
        click(R.id.leftWaveMinusButton)
        waitUntil { true }
        assertEquals("528.00", text(R.id.rightWaveHzTextView))
        assertEquals("0.00", text(R.id.leftWaveHzTextView))
        assertEquals("Undefined", text(R.id.waveTypeTextView))
        assertEquals(52800, prefs.rightWave)
    }

    @Test
    fun typedFrequenciesReachTheEngineAndBadInputIsRefused() {
        open()
        createStartedService()
        click(R.id.playStopButton)

        click(R.id.leftWaveHzTextView)
        answerDialog(R.id.setLeftWaveEditText, "100")
        click(R.id.rightWaveHzTextView)
        answerDialog(R.id.setRightWaveEditText, "105.5")
        assertEquals("100.00", text(R.id.leftWaveHzTextView))
        assertEquals("105.50", text(R.id.rightWaveHzTextView))
        assertEquals("5.50Hz", text(R.id.presetResultTextView))
        assertEquals(10000, prefs.leftWave)
        val pcm = nextPcm(44100)
        assertEquals(100.0, pcm.channel(0).frequency(), 1.0)
        assertEquals(105.5, pcm.channel(1).frequency(), 1.0)

        for (input in listOf("0", "528.01")) {
            click(R.id.leftWaveHzTextView)
            answerDialog(R.id.setLeftWaveEditText, input)
            assertEquals("Use a value between 1 and 528", ShadowToast.getTextOfLatestToast())
        }
        click(R.id.rightWaveHzTextView)
        answerDialog(R.id.setRightWaveEditText, "abc")
        assertEquals("Invalid Number", ShadowToast.getTextOfLatestToast())
        assertEquals(10000, prefs.leftWave)
        assertEquals(10550, prefs.rightWave)
    }

    @Test
    fun lockedGainsMoveTogetherAndAreStoredOnRelease() {
        open()
        drag(R.id.leftWaveGainSeekBar, 300_000_000)
        assertEquals(300_000_000, screen.findViewById<SeekBar>(R.id.rightWaveGainSeekBar).progress)
        assertEquals("30", text(R.id.rightWaveGainTextView))
        assertEquals(300_000_000, prefs.rightGain)

        prefs.locked = false
        drag(R.id.rightWaveGainSeekBar, 100_000_000)
        assertEquals("30", text(R.id.leftWaveGainTextView))
        assertEquals("10", text(R.id.rightWaveGainTextView))
        assertEquals(300_000_000, prefs.leftGain)
        assertEquals(100_000_000, prefs.rightGain)
    }

    @Test
    fun timerCountsDownAndSecondPressCancels() {
        open()
        assertEquals("00:30:00", text(R.id.timerButton))
        click(R.id.timerButton)
        idle(1_000)
        assertEquals("00:29:59", text(R.id.timerButton))

        click(R.id.timerButton)
        idle(5_000)
        assertEquals("00:30:00", text(R.id.timerButton))
    }

    @Test
    fun savingStoresANewPresetUnderTheTypedOrDefaultName() {
        open()
        click(R.id.presetCardView)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("5.00Hz", dialog.findViewById<TextView>(R.id.waveDiffInfoTextView)!!.text.toString())
        assertEquals("Theta", dialog.findViewById<TextView>(R.id.waveTypeInfoTextView)!!.text.toString())
        assertEquals("250.00", dialog.findViewById<TextView>(R.id.leftWaveInfoTextView)!!.text.toString())
        answerDialog(R.id.presetNameEditText, "Evening")
        waitUntil { text(R.id.presetNameTextView) == "Evening" }
        assertFalse(screen.findViewById<CardView>(R.id.presetCardView).isClickable)

        click(R.id.leftWavePlusButton)
        click(R.id.presetCardView)
        answerDialog(R.id.presetNameEditText, "")
        waitUntil { text(R.id.presetNameTextView) == "My preset" }
        val saved = runBlocking { presetDao.getAll() }.filter { it.name == "Evening" || it.name == "My preset" }
        assertEquals(listOf(25001 to "Theta", 25000 to "Theta"), saved.map { it.leftWave to it.type })
        assertEquals(13, runBlocking { presetDao.getAll() }.size)
    }
}
