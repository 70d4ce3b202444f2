/*
 * Picks a notification title and body from how many days remain before a bill is due. It uses only
 * plain strings, so it runs without any Android context.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * The notification copy, as a pure function free of Android types.
 *
 * `days` is whole days until the due date (0 = today, 1 = tomorrow, negative = overdue).
 */
object ReminderText {

    const val PUBLIC_TITLE = "PesaOS"

    const val PUBLIC_BODY = "A bill is due soon. Open PesaOS to see details."

    data class Text(val title: String, val body: String)

    /**
     * [amount] is the already-formatted money figure; [dueDate] the already-formatted short date.
     * A non-blank provider is appended to the body.
     */
    fun build(name: String, provider: String, amount: String, dueDate: String, days: Int): Text {
        /**
         * With provider "P" and amount "A", a due-today body reads "A · P"; a blank provider adds
         * nothing.
         */
        val extra = if (provider.isBlank()) "" else " · $provider"

        return when {
            // The overdue body names the due date but leaves out the provider.
            days < 0 -> Text(
                title = "$name is overdue",
                body = "$amount was due $dueDate. Tap to mark it paid.",
            )
            days == 0 -> Text(
                title = "$name is due today",
                body = amount + extra,
            )
            days == 1 -> Text(
                title = "$name is due tomorrow",
                body = amount + extra,
            )
            else -> Text(
                title = "$name due in $days days",
                body = "$amount on $dueDate$extra",
            )
        }
    }
}
