/*
 * Models an item's standing against its due date; only the overdue, soon and upcoming cases carry
 * a day count.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** The due state of an item, with its display label. */
sealed class DueState {
    data class Overdue(val days: Int) : DueState()
    data object DueToday : DueState()
    data class DueSoon(val days: Int) : DueState()
    data class Upcoming(val days: Int) : DueState()
    data object Paused : DueState()
    data object Cancelled : DueState()
    data object Completed : DueState()

    /**
     * Overdue and DueSoon switch to singular wording at one day, so DueSoon(1) shows "Tomorrow";
     * Upcoming always reads "In N days".
     */
    val label: String
        get() = when (this) {
            is Overdue -> if (days == 1) "1 day overdue" else "$days days overdue"
            DueToday -> "Due today"
            is DueSoon -> if (days == 1) "Tomorrow" else "In $days days"
            is Upcoming -> "In $days days"
            Paused -> "Paused"
            Cancelled -> "Cancelled"
            Completed -> "Paid off"
        }
}
