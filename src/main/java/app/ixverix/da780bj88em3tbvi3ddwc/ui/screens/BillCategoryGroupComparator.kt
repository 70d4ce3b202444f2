/*
 * Compares categories only by their group's declaration order, so two categories in the same group
 * compare equal.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory

// Orders bill categories by their group
internal class BillCategoryGroupComparator : Comparator<BillCategory> {
    override fun compare(a: BillCategory, b: BillCategory): Int =
        compareValues(a.group.ordinal, b.group.ordinal)
}
