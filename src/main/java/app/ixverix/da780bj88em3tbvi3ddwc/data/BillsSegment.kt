/*
 * Five named segments for viewing bills, each with its display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class BillsSegment(val label: String) {
    CALENDAR("Calendar"),
    TIMELINE("Timeline"),
    OVERDUE("Overdue"),
    BUDGET("Budget"),
    HISTORY("History"),
}
