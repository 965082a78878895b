/*
 * Builds notifications on a single low-importance channel, which is created as soon as the helper
 * is constructed so that later builders can refer to it. The channel APIs used here require
 * Android O or later.
 */
package net.teldalor.brainwaves.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import net.teldalor.brainwaves.R

class NotificationHelper(context: Context) : ContextWrapper(context) {

	private val manager: NotificationManager by lazy {
		getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	}

	init {
		val chan1 = NotificationChannel(PRIMARY_CHANNEL, getString(R.string.noti_channel_default), NotificationManager.IMPORTANCE_LOW)
		chan1.lightColor = Color.GRAY
		chan1.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
		manager.createNotificationChannel(chan1)
	}

	fun getNotification1(title: String, body: String, intent: Intent): Notification.Builder {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
		// on each call rather than creating another.
		val pendingIntent = PendingIntent.getActivity(
				applicationContext,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT)

		return Notification.Builder(applicationContext, PRIMARY_CHANNEL)
				.setContentTitle(title)
				.setContentIntent(pendingIntent)
				.setContentText(body)
				.setSmallIcon(smallIcon)
				.setAutoCancel(false)
				.setOngoing(true)
	}

	fun notify(id: Int, notification: Notification.Builder) {
		manager.notify(id, notification.build())
	}

	private val smallIcon: Int
		get() = R.mipmap.ic_launcher_foreground

	companion object {
		val PRIMARY_CHANNEL = "BW Notification"
	}
}
