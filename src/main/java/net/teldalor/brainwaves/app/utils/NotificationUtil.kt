package net.teldalor.brainwaves.app.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.service.NotificationHelper

/**
 * Posts and cancels the ongoing notification on versions without notification channels.
 */
object NotificationUtil {

    fun create(context: Context, id: Int, intent: Intent, title: String, body: String) {
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, NotificationHelper.PRIMARY_CHANNEL)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setOngoing(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    fun cancel(id: Int, context: Context) {
        NotificationManagerCompat.from(context).cancel(id)
    }
}
