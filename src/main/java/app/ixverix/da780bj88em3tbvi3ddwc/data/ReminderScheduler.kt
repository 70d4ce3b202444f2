/*
 * Turns a bill list into at most 60 inexact wake-up alarms aimed at ReminderReceiver, each
 * carrying ready-built notification text and the bill id. reschedule first cancels every alarm
 * whose request code is recorded in preferences, then gathers reminder times from RecurrenceEngine
 * for all bills, keeps the nearest ones and records their codes so the next call can cancel them.
 * The companion creates the notification channel and reports whether notifications may be posted.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Schedules the reminder alarms. The notification text is snapshotted into the broadcast at
 * schedule time, so the OS timer alone triggers the reminder.
 *
 * Alarms are inexact and allowed to fire while the device is idle.
 */
class ReminderScheduler(private val context: Context) {

    private val prefs = context.getSharedPreferences("wealthos-reminders", Context.MODE_PRIVATE)
    private val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val maxPending = 60

    /** Cancel the previously scheduled alarms and schedule a fresh set from the current bill list. */
    fun reschedule(
        bills: List<Bill>,
        hour: Int,
        lockScreenDetails: Boolean = false,
        now: Long = DateUtil.now(),
    ) {
        // Cancel the previous set by stored request code.
        prefs.getStringSet(KEY, emptySet())?.forEach { stored ->
            val code = stored.toIntOrNull() ?: return@forEach
            // A bare intent is enough to cancel because PendingIntent matching compares the target
            // component and request code, not extras.
            alarm.cancel(pending(code, Intent(context, ReminderReceiver::class.java)))
        }

        // With no bills, the old alarms are already cancelled above, so the stored set is emptied
        // and nothing new is scheduled.
        if (bills.isEmpty()) {
            prefs.edit().putStringSet(KEY, emptySet()).apply()
            return
        }

        val fire = mutableListOf<Pair<Long, Bill>>()
        bills.forEach { bill ->
            fire += RecurrenceEngine.reminderDates(bill, hour, now).map { it to bill }
        }
        // Nearest dates first, capped at maxPending alarms.
        val sorted = fire.sortedBy { it.first }.take(maxPending)

        val stored = linkedSetOf<String>()

        sorted.forEachIndexed { index, (triggerAt, bill) ->
            val days = RecurrenceEngine.daysBetween(triggerAt, bill.nextDueDate)
            // Fixed bills show what is still owed this cycle, while variable bills show their full
            // amount as an estimate.
            val amount = if (bill.isVariable) {
                // Variable bills show an approximate amount.
                "about ${Fmt.money(bill.amount, bill.currency)}"
            } else {
                Fmt.money(bill.remainingThisCycle, bill.currency)
            }
            val text = ReminderText.build(
                name = bill.name,
                provider = bill.provider,
                amount = amount,
                dueDate = Fmt.shortDate(bill.nextDueDate),
                days = days,
            )
            // A distinct request code per alarm.
            val code = 7000 + index
            val intent = Intent(context, ReminderReceiver::class.java)
                .putExtra("title", text.title)
                .putExtra("body", text.body)
                .putExtra("publicTitle", ReminderText.PUBLIC_TITLE)
                .putExtra("publicBody", ReminderText.PUBLIC_BODY)
                .putExtra("lockScreenDetails", lockScreenDetails)
                .putExtra("billID", bill.id)
                .putExtra("code", code)

            runCatching {
                // Inexact alarm that may still fire while the device is idle; failures are ignored.
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending(code, intent))
            }
            // The code is recorded even if scheduling threw, so the next reschedule still tries to
            // cancel it.
            stored += code.toString()
        }

        // Replaces the previous set in one write; codes are kept as strings because preferences
        // store string sets, not int lists.
        prefs.edit().putStringSet(KEY, stored).apply()
    }

    private fun pending(code: Int, intent: Intent) = PendingIntent.getBroadcast(
        context,
        code,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        const val CHANNEL = "bill-reminders"
        private const val KEY = "codes"

        // Notification channels exist only from API 26, and re-creating one with the same id is
        // harmless.
        fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL,
                    "Bill reminders",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "Reminders before and after bills fall due"
                }
                context.getSystemService(NotificationManager::class.java)
                    ?.createNotificationChannel(channel)
            }
        }

        // Before API 33, posting needs no runtime permission, so only newer versions check
        // POST_NOTIFICATIONS.
        fun canNotify(context: Context) =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }
}
