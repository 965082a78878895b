/*
 * Keeps audio playback running as a foreground service. onCreate posts the persistent
 * notification, subscribes to the event bus and creates PlaybackEngine, and onDestroy undoes those
 * steps. Bus events drive a 25-second fade that lowers both channel amplitudes and, once it
 * completes, sends FinishApp over the same bus.
 */
package net.teldalor.brainwaves.app.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import net.teldalor.brainwaves.app.events.Events
import net.teldalor.brainwaves.app.events.RxBus
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsActivity
import net.teldalor.brainwaves.app.utils.NotificationUtil
import org.koin.android.ext.android.inject

class AudioService : Service() {

    val rxBus: RxBus by inject()

    // subscriptions
    private val compositeDisposable = CompositeDisposable()

    var fadeoutTimer: CountDownTimer? = null

    private lateinit var helper: NotificationHelper

    override fun onCreate() {
        super.onCreate()

        val intent = Intent(this, OscillatorsActivity::class.java)

        // Below Android O the notification goes through NotificationUtil. From O on, a
        // channel-backed notification is built here and the service enters the foreground with id
        // 1, the same id that onDestroy cancels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationUtil.create(this, 1, intent, "Brain Waves Running", "Click to return")
        } else {
            helper = NotificationHelper(this)

            startForeground(1, helper.getNotification1("Brain Waves Running", "Click to return", intent).build())
        }

        compositeDisposable.add(rxBus.toObserverable()
                .subscribeOn(Schedulers.io())
                .subscribe { evento ->
                    if (evento is Events.StartFadeout) {
                        fadeOut(evento.rightGain, evento.leftGain)
                    }
                    // A cancel only stops the pending countdown, so the amplitudes keep whatever
                    // value the last tick set.
                    if (evento is Events.CancelFadeout) {
                        fadeoutTimer?.cancel()
                        fadeoutTimer = null
                    }
                })

        PlaybackEngine.create(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions are cleared before the engine is deleted, so no later fade event calls
        // into PlaybackEngine after its delete.
        compositeDisposable.clear()
        fadeoutTimer?.cancel()
        PlaybackEngine.delete()
        NotificationUtil.cancel(1, this)
    }

    private fun fadeOut(rightGain: Float, leftGain: Float) {

        // Any running fade is stopped first, so two timers never write the amplitudes at the same
        // time.
        fadeoutTimer?.cancel()

        fadeoutTimer = object : CountDownTimer(1000 * 25, 1000) { // adjust the milli seconds here
            override fun onTick(millisUntilFinished: Long) {
                // Amplitude falls linearly with the time left. At 25000 ms it is rightGain /
                // 1000000000, and at 12500 ms it is half that. It moves toward zero with each
                // one-second tick.
                PlaybackEngine.setRightChannelAmplitude(rightGain / 1000000000f * millisUntilFinished / 25000f)
                PlaybackEngine.setLeftChannelAmplitude(leftGain / 1000000000f * millisUntilFinished / 25000f)
            }

            override fun onFinish() {
                this.cancel()
                fadeoutTimer = null
                rxBus.send(Events.FinishApp())
            }
        }.start()
    }
}
