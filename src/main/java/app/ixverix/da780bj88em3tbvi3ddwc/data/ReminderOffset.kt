/*
 * Defines the reminder offsets on offer and formats them as text, either singly or as a one-line
 * summary.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

object ReminderOffset {
    /** Days before the due date. 0 = on the due day, -1 = the day after overdue. */
    val all = listOf(30, 14, 7, 3, 1, 0, -1)

    fun label(days: Int): String = when (days) {
        0 -> "On the due date"
        1 -> "1 day before"
        -1 -> "1 day after overdue"
        else -> "$days days before"
    }

    /**
     * Example: [0, 7, 3, -1] gives "7, 3 days · due day · overdue". An empty list gives "Off", and
     * negatives other than -1 are omitted.
     */
    fun short(offsets: List<Int>): String {
        val sorted = offsets.sortedDescending()
        if (sorted.isEmpty()) return "Off"
        val parts = mutableListOf<String>()
        val befores = sorted.filter { it > 0 }.map(Int::toString)
        if (befores.isNotEmpty()) parts.add("${befores.joinToString(", ")} days")
        if (sorted.contains(0)) parts.add("due day")
        if (sorted.contains(-1)) parts.add("overdue")
        return parts.joinToString(" · ")
    }
}
