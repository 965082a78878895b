package net.teldalor.brainwaves.app

import android.app.NotificationManager
import android.widget.Button
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsActivity
import net.teldalor.brainwaves.app.service.AudioService
import net.teldalor.brainwaves.app.service.NotificationHelper
import net.teldalor.brainwaves.app.service.PlaybackEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

class PlaybackTest : AppTest() {

    private fun storeTone(leftWave: Int, rightWave: Int, leftGain: Int, rightGain: Int) {
        prefs.leftWave = leftWave
        prefs.rightWave = rightWave
        prefs.leftGain = leftGain
        prefs.rightGain = rightGain
    }

    @Test
    fun playStreamsOneSinePerEarAndStopSilencesIt() {
        storeTone(20000, 21000, 500_000_000, 500_000_000)
        val screen = startApp().get()
        createStartedService()
        val playStop = screen.findViewById<Button>(R.id.playStopButton)

        playStop.performClick()
        assertEquals("Stop", playStop.text.toString())
        val pcm = nextPcm(44100)
        assertEquals(200.0, pcm.channel(0).frequency(), 1.0)
        assertEquals(210.0, pcm.channel(1).frequency(), 1.0)
        assertEquals(16383.0, pcm.channel(0).peak().toDouble(), 2.0)
        assertEquals(16383.0, pcm.channel(1).peak().toDouble(), 2.0)

        playStop.performClick()
        assertEquals("Play", playStop.text.toString())
        val written = pcmBytesSoFar()
        Thread.sleep(100)
        assertEquals(written, pcmBytesSoFar())
    }

    @Test
    fun screenRunsTheServiceWithItsNotificationAndEngine() {
        val screenController = startApp()
        val service = createStartedService()
        val shadow = shadowOf(service.get())
        assertEquals(1, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertEquals(NotificationHelper.PRIMARY_CHANNEL, notification.channelId)
        assertEquals("Brain Waves Running", notification.extras.getString("android.title"))
        PlaybackEngine.setToneOn(true)
        nextPcm(1)

        screenController.pause().stop().destroy()
        assertEquals(service.get().javaClass.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertNull(shadowOf(notifications).getNotification(1))
        val written = pcmBytesSoFar()
        PlaybackEngine.setToneOn(true)
        Thread.sleep(100)
        assertEquals(written, pcmBytesSoFar())
    }

    private lateinit var screen: ActivityController<OscillatorsActivity>
    private lateinit var service: ServiceController<AudioService>

    /** Plays with a one-minute timer running; returns the play/stop and timer buttons. */
    private fun playWithOneMinuteTimer(): Pair<Button, Button> {
        prefs.timerInMinutes = 1
        screen = startApp()
        service = createStartedService()
        val playStop = screen.get().findViewById<Button>(R.id.playStopButton)
        val timer = screen.get().findViewById<Button>(R.id.timerButton)
        playStop.performClick()
        timer.performClick()
        return playStop to timer
    }

    @Test
    fun timerEndFadesEachChannelFromItsOwnGainThenStops() {
        storeTone(20000, 21000, 800_000_000, 200_000_000)
        prefs.locked = false
        val (playStop, timer) = playWithOneMinuteTimer()

        idle(60_000)
        assertEquals("fade out", timer.text.toString())
        idle(12_500)
        val pcm = nextPcm(4410)
        assertEquals(0.8 * 32767 / 2, pcm.channel(0).peak().toDouble(), 1000.0)
        assertEquals(0.2 * 32767 / 2, pcm.channel(1).peak().toDouble(), 1000.0)

        idle(12_500)
        assertEquals("Play", playStop.text.toString())
        assertEquals("00:01:00", timer.text.toString())
    }

    @Test
    fun timerPressWhileFadingCancelsTheFade() {
        val (playStop, timer) = playWithOneMinuteTimer()
        idle(65_000)

        timer.performClick()
        idle(30_000)
        assertEquals("Stop", playStop.text.toString())
        assertEquals("00:01:00", timer.text.toString())
    }

    @Test
    fun leavingWhileFadingEndsTheFadeWithTheService() {
        playWithOneMinuteTimer()
        idle(65_000)
        screen.pause().stop().destroy()
        service.destroy()

        val playStop = startApp().get().findViewById<Button>(R.id.playStopButton)
        createStartedService()
        playStop.performClick()
        idle(30_000)
        assertEquals("Stop", playStop.text.toString())
    }
}
