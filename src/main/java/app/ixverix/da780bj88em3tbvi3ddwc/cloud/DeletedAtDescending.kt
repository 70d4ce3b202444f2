/*
 * Sorts deleted items by deletedAt, largest first, because the arguments to compareValues are
 * swapped.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlin.comparisons.compareValues

private class DeletedAtDescending : Comparator<DeletedItem> {
    override fun compare(a: DeletedItem, b: DeletedItem) = compareValues(b.deletedAt, a.deletedAt)
}
