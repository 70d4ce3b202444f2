/*
 * Turns a fired reminder broadcast into a posted notification. It first checks notify permission
 * through ReminderScheduler and ensures the channel exists. It then reads the title, body, bill
 * ID, lock-screen preference and notification code from the intent extras. Tapping the
 * notification opens MainActivity with the bill ID. A public version stands in on the lock screen
 * unless details were allowed.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.ixverix.da780bj88em3tbvi3ddwc.MainActivity
import app.ixverix.da780bj88em3tbvi3ddwc.R

/** Receives a scheduled reminder alarm and posts the real notification. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!ReminderScheduler.canNotify(context)) return
        // This must run before notify, since both builders post on the "bill-reminders" channel.
        ReminderScheduler.ensureChannel(context)

        val defaultTitle = "PesaOS"
        val defaultBody = "A bill is due soon. Open PesaOS to see details."
        // Fallback text is used when the broadcast carries no public title or body.
        val publicTitle = intent.getStringExtra("publicTitle") ?: defaultTitle
        val publicBody = intent.getStringExtra("publicBody") ?: defaultBody
        // Defaults to false, so without this extra lock screens show only the public version.
        val details = intent.getBooleanExtra("lockScreenDetails", false)

        val openIntent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("billID", intent.getStringExtra("billID"))
        // A request code from the bill ID gives each bill's reminder its own PendingIntent.
        val pending = PendingIntent.getActivity(
            context, intent.getStringExtra("billID").hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val publicNotification = NotificationCompat.Builder(context, "bill-reminders")
            .setSmallIcon(R.drawable.ic_stat_reminder)
            .setContentTitle(publicTitle)
            .setContentText(publicBody)
            .setColor(0xFF16A88A.toInt())
            .build()

        val notification = NotificationCompat.Builder(context, "bill-reminders")
            .setSmallIcon(R.drawable.ic_stat_reminder)
            .setVisibility(if (details) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("body"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(intent.getStringExtra("body")))
            .setColor(0xFF16A88A.toInt())
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        try {
            // Notifications with the same code replace each other; without a code the id is 1.
            NotificationManagerCompat.from(context).notify(intent.getIntExtra("code", 1), notification)
        } catch (_: Throwable) {
            // Posting can fail, e.g. when notifications are not permitted at fire time; drop silently.
        }
    }
}
