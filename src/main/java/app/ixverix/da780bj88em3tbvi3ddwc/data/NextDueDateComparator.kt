/*
 * Sorts bills ascending by next due date, so the earliest comes first.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

internal class NextDueDateComparator : Comparator<Bill> {
    override fun compare(a: Bill, b: Bill): Int = a.nextDueDate.compareTo(b.nextDueDate)
}
