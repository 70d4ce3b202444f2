/*
 * Orders amount adjustments newest first by comparing b's date against a's, reversing natural
 * order.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.data.AmountAdjustment

import kotlin.comparisons.compareValues

class DateDescendingComparator : Comparator<AmountAdjustment> {
    override fun compare(a: AmountAdjustment, b: AmountAdjustment): Int = compareValues(b.date, a.date)
}
