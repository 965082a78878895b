/*
 * Drives the app under Robolectric from its launcher entry to the oscillators screen and captures
 * the audio it writes. A test scheduler stands in for Rx computation work, so the splash delay
 * only passes when advanced by hand. A listener on the shadow AudioTrack appends each written
 * buffer to one byte stream, which nextPcm reads back as little-endian 16-bit stereo. Helpers at
 * the bottom run the main looper and measure channels, and tearDown undoes the engine, listener,
 * Rx hooks and Koin so that each test starts fresh.
 */
package net.teldalor.brainwaves.app

import android.app.Application
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import androidx.lifecycle.viewModelScope
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kotlinx.coroutines.job
import net.teldalor.brainwaves.app.data.AppPreferences
import net.teldalor.brainwaves.app.data.local.PresetDao
import net.teldalor.brainwaves.app.features.init.MainActivity
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsActivity
import net.teldalor.brainwaves.app.service.AudioService
import net.teldalor.brainwaves.app.service.PlaybackEngine
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The app under Robolectric: started from its launcher entry, torn down after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val splashScheduler = TestScheduler()
    /**
     * Resolved from Koin on every read, so this works only between app start and stopKoin in
     * tearDown.
     */
    val prefs: AppPreferences get() = GlobalContext.get().get()
    val presetDao: PresetDao get() = GlobalContext.get().get()
    private val pcm = ByteArrayOutputStream()
    /**
     * Runs on whichever thread writes the track, so it locks pcm against reads from the test
     * thread.
     */
    private val pcmListener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, bytes: ByteArray, _: AudioFormat ->
        synchronized(pcm) { pcm.write(bytes) }
    }

    @After
    fun tearDown() {
        PlaybackEngine.delete()
        ShadowAudioTrack.removeAudioDataListener(pcmListener)
        RxJavaPlugins.reset()
        stopKoin()
    }

    /** Opens MainActivity through the manifest's MAIN/LAUNCHER intent and waits for its seeding. */
    fun launchSplash(): ActivityController<MainActivity> {
        // Must be set before the activity is built so the splash timer lands on splashScheduler
        // instead of real time.
        RxJavaPlugins.setComputationSchedulerHandler { splashScheduler }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Seeding is done once the init view model's scope job has no child coroutines left.
        waitUntil { splash.get().initViewModel.viewModelScope.coroutineContext.job.children.none() }
        return splash
    }

    /** Starts the app and follows the splash screen to the oscillators screen. */
    fun startApp(): ActivityController<OscillatorsActivity> {
        launchSplash()
        // Fires the splash delay in virtual time; the activity intent it then starts is taken from
        // the application shadow.
        splashScheduler.advanceTimeBy(1250, TimeUnit.MILLISECONDS)
        return Robolectric.buildActivity(OscillatorsActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** The host's part: creates the service that the oscillators screen asked to start. */
    fun createStartedService(): ServiceController<AudioService> =
        Robolectric.buildService(AudioService::class.java, shadowOf(app).nextStartedService).create()

    /**
     * Collects the next [frames] stereo frames written to the AudioTrack, as 16-bit samples, after
     * skipping the first 4096 (buffers the engine filled before the latest change).
     */
    fun nextPcm(frames: Int): ShortArray {
        ShadowAudioTrack.addAudioDataListener(pcmListener)
        synchronized(pcm) { pcm.reset() }
        // Each stereo frame is four bytes (two channels of two bytes), so 100 frames needs (100 +
        // 4096) * 4 = 16784 bytes.
        waitUntil { synchronized(pcm) { pcm.size() } >= (frames + 4096) * 4 }
        val bytes = synchronized(pcm) { pcm.toByteArray() }
        val samples = ShortArray(frames * 2)
        // Skips 4096 * 4 = 16384 bytes, then reads frames * 4 bytes as frames * 2 shorts, left and
        // right interleaved.
        ByteBuffer.wrap(bytes, 4096 * 4, frames * 4).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
        return samples
    }

    /**
     * Counts bytes since the last nextPcm reset, including the 4096 frames it skips.
     */
    fun pcmBytesSoFar(): Int = synchronized(pcm) { pcm.size() }
}

/** Runs the main looper until the condition holds, for work the app hands to other threads. */
fun waitUntil(condition: () -> Boolean) {
    // A wall-clock limit of ten seconds; when it passes, the assertion below fails the test.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs tasks posted to the main thread before each check, so results handed back from
        // other threads can arrive.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in time", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Runs the main looper's clock forward, as the timers' time passing. */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** One channel (0 left, 1 right) of interleaved stereo samples. */
fun ShortArray.channel(index: Int): List<Int> = filterIndexed { i, _ -> i % 2 == index }.map { it.toInt() }

/** Frequency in Hz of a sine sampled at 44.1 kHz, from its upward zero crossings. */
fun List<Int>.frequency(): Double = zipWithNext().count { (a, b) -> a < 0 && b >= 0 } * 44100.0 / size

/**
 * Largest absolute sample; maxOf throws on an empty list.
 */
fun List<Int>.peak(): Int = maxOf { kotlin.math.abs(it) }
