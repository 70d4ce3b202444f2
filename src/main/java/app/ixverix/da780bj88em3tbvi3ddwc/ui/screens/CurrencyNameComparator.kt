/*
 * Sorts currency codes by their name property using compareValues, casting each element to
 * CurrencyCode.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode

import kotlin.comparisons.compareValues

class CurrencyNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as CurrencyCode).name, (o2 as CurrencyCode).name)
    }
}
