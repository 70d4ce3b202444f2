/*
 * Lists the three ways a monthly due date is anchored, each with a short label and an explanatory
 * line.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** How a due date anchors itself each month. */
enum class DueDayRule(val label: String, val detail: String) {
    FIXED("Same day each time", "Short months fall back to their last day"),
    LAST_DAY("Last day of the month", "28th–31st, whichever ends the month"),
    FIRST_WORKING_DAY("First working day", "First Monday–Friday of the month");
}
