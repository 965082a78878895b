package net.teldalor.brainwaves.app

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsActivity
import net.teldalor.brainwaves.app.features.presets.PresetListActivity
import net.teldalor.brainwaves.app.utils.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PresetListTest : AppTest() {

    private lateinit var screen: OscillatorsActivity
    private lateinit var list: PresetListActivity

    /** Opens the list from the oscillators screen's presets button. */
    private fun openList() {
        screen = startApp().get()
        screen.findViewById<View>(R.id.openPresetsButton).performClick()
        val started = shadowOf(screen).peekNextStartedActivityForResult().intent
        list = Robolectric.buildActivity(PresetListActivity::class.java, started).setup().get()
        waitUntil { rows().isNotEmpty() }
    }

    private fun rows(): List<View> {
        val recycler = list.findViewById<RecyclerView>(R.id.presetListRecyclerView)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 20000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun names() = rows().map { it.text(R.id.presetItemNameTextView) }

    private fun row(name: String) = rows().first { it.text(R.id.presetItemNameTextView) == name }

    @Test
    fun listShowsEveryPresetOrderedByType() {
        screen = startApp().get()
        screen.findViewById<View>(R.id.presetCardView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { runBlocking { presetDao.getAll() }.size == 12 }
        screen.finish()
        openList()

        val presets = runBlocking { presetDao.getAll() }.associateBy { it.name }
        assertEquals(presets.keys, names().toSet())
        val types = names().map { presets.getValue(it).type }
        assertEquals(types.sortedDescending(), types)
        val meditation = row("Meditation")
        assertEquals("4.50Hz", meditation.text(R.id.presetItemResultTextView))
        assertEquals("Theta", meditation.text(R.id.presetItemTypeTextView))
        val mark = meditation.findViewById<View>(R.id.presetItemColorView).background as ColorDrawable
        assertEquals(Color.GREEN, mark.color)
    }

    @Test
    fun tappingARowLoadsItIntoTheOscillatorsAndRemembersIt() {
        openList()
        val relax = runBlocking { presetDao.getAll() }.first { it.name == "Relax" }
        row("Relax").performClick()
        assertTrue(list.isFinishing)
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)

        waitUntil { screen.findViewById<TextView>(R.id.presetNameTextView).text.toString() == "Relax" }
        assertEquals("95.66", screen.findViewById<TextView>(R.id.leftWaveHzTextView).text.toString())
        assertEquals("100.22", screen.findViewById<TextView>(R.id.rightWaveHzTextView).text.toString())
        assertEquals("4.56Hz", screen.findViewById<TextView>(R.id.presetResultTextView).text.toString())
        assertEquals("Theta", screen.findViewById<TextView>(R.id.waveTypeTextView).text.toString())
        assertEquals(relax.id, prefs.lastUsedPreset)

        val again = startApp().get()
        waitUntil { true }
        assertEquals("Relax", again.findViewById<TextView>(R.id.presetNameTextView).text.toString())
        assertEquals("95.66", again.findViewById<TextView>(R.id.leftWaveHzTextView).text.toString())
    }

    @Test
    fun deletingARowRemovesItFromListAndDatabase() {
        openList()
        row("Focus").findViewById<Button>(R.id.presetItemDeleteButton).performClick()
        waitUntil { names().size == 10 }
        assertTrue("Focus" !in names())
        assertTrue(runBlocking { presetDao.getAll() }.none { it.name == "Focus" })
    }

    @Test
    fun menuAndEmptyListRestoreTheDefaults() {
        openList()
        val defaults = AppUtil.getDefaultPresetList().map { it.name }.toSet()
        row("Sleep").findViewById<Button>(R.id.presetItemDeleteButton).performClick()
        waitUntil { names().size == 10 }
        shadowOf(list).clickMenuItem(R.id.resetPresetsItem)
        waitUntil { names().toSet() == defaults }

        while (names().isNotEmpty()) {
            val count = names().size
            rows().first().findViewById<Button>(R.id.presetItemDeleteButton).performClick()
            waitUntil { names().size < count }
        }
        val restore = list.findViewById<Button>(R.id.restorePresetsButton)
        assertEquals(View.VISIBLE, restore.visibility)
        restore.performClick()
        waitUntil { names().toSet() == defaults }
        assertEquals(View.GONE, restore.visibility)
        assertEquals(11, runBlocking { presetDao.getAll() }.size)
    }
}
