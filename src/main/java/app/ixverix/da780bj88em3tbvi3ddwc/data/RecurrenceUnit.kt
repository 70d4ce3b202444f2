/*
 * Units for custom recurrence intervals, with plural display labels.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class RecurrenceUnit(val label: String) {
    DAY("Days"),
    WEEK("Weeks"),
    MONTH("Months"),
    YEAR("Years"),
}
