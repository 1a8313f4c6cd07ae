/*
 * Builds the ongoing notifications shown while sending or receiving. Each public builder first
 * registers the low-importance channel, then uses one shared base for title, text, icon and a tap
 * action that opens MainActivity. The Notification is returned, not posted.
 */
package app.elvarix.phonexfer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

// Notification channel ID and the ongoing-notification IDs for send and receive.
object Notify {
    const val CHANNEL = "xfer"

    // Distinct ongoing-notification IDs so send and receive never collide.
    const val SEND_ID = 21
    const val RECEIVE_ID = 22

    /**
     * Runs before every build so the channel exists; recreating an existing channel only refreshes
     * its name and keeps the user's importance choice.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_LOW)
        )
    }

    // Ongoing notification for sending.
    fun send(context: Context, text: String): Notification {
        ensureChannel(context)
        return base(context, context.getString(R.string.notify_send_title), text)
    }

    // Ongoing notification for receiving.
    fun receive(context: Context, text: String): Notification {
        ensureChannel(context)
        return base(context, context.getString(R.string.notify_receive_title), text)
    }

    private fun base(context: Context, title: String, text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT makes send and receive share one PendingIntent;
        // an explicit mutability flag is required on recent Android.
        val tap = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOnlyAlertOnce stops repeated text updates under the same ID from alerting again.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(tap)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
