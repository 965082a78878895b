package net.teldalor.brainwaves.app

import android.widget.TextView
import kotlinx.coroutines.runBlocking
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class StartTest : AppTest() {

    @Test
    fun startShowsVersionSeedsDefaultsOnceAndOpensOscillators() {
        prefs.darkTheme = false

        val splash = launchSplash().get()
        assertEquals(R.style.AppTheme, shadowOf(splash).callGetThemeResId())
        assertEquals("Version 6.2.1", splash.findViewById<TextView>(R.id.txtAppVersion).text.toString())
        assertEquals(11, runBlocking { presetDao.getAll().size })

        splashScheduler.advanceTimeBy(1249, TimeUnit.MILLISECONDS)
        assertFalse(splash.isFinishing)
        splashScheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        assertEquals(OscillatorsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        launchSplash()
        assertEquals(11, runBlocking { presetDao.getAll().size })
    }

    @Test
    fun leavingTheSplashEarlyOpensOscillatorsOnReturn() {
        val splash = launchSplash()
        splashScheduler.advanceTimeBy(1000, TimeUnit.MILLISECONDS)
        splash.pause().stop()
        splashScheduler.advanceTimeBy(1000, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(app).nextStartedActivity)

        splash.restart().resume()
        splashScheduler.advanceTimeBy(1250, TimeUnit.MILLISECONDS)
        assertEquals(OscillatorsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
