/*
 * Pairs a bill with a date, and the id joins the two.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

data class Occurrence(val bill: Bill, val date: Long, val isCurrentCycle: Boolean) {
    val id: String get() = "${bill.id}-$date"
}
