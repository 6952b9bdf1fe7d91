/*
 * Posts a system notification on one of two channels, chosen by isChat, and makes tapping it open
 * the app. On API 26 and later the channel is created before each post. The tap intent is the
 * app's launch intent; when a dacha id is given it becomes a deep link to that dacha, or to its
 * review form. It is wrapped in an immutable PendingIntent whose request code is also the
 * notification id.
 */
package com.quadania.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quadania.app.R

/** Tizim bildirishnomalari: chat va umumiy kanal; bosilganda ilova (dacha yoki uning sharhi) ochiladi. */
object NotificationHelper {
    private const val CHANNEL_GENERAL = "quadania_general"
    private const val CHANNEL_CHAT = "quadania_chat"

    fun notify(
        context: Context,
        title: String,
        body: String,
        isChat: Boolean = false,
        dachaId: Int? = null,
        showRating: Boolean = false,
    ) {
        val channel = if (isChat) CHANNEL_CHAT else CHANNEL_GENERAL
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(
                NotificationChannel(channel, if (isChat) "Xabarlar" else "Bildirishnomalar", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // A dacha opens through the app's own deep link, with ?review=1 for the review form.
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (dachaId != null) {
                action = Intent.ACTION_VIEW
                data = Uri.parse("quadania://dacha/$dachaId" + if (showRating) "?review=1" else "")
            }
        }
        // The same dacha, title and body give the same id, so a repeated message replaces its
        // earlier notification and reuses that PendingIntent slot, which FLAG_UPDATE_CURRENT
        // refreshes; the Int sum may wrap on overflow.
        val id = ((dachaId ?: 0) * 31 + title.hashCode() + body.hashCode())
        val pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Without the notification permission nothing is shown.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }
}
