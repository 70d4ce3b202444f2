/*
 * Comparing ordinals means that reordering the enum's entries changes every sort that uses this
 * comparator.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Orders export types by their declaration order. */
class ExportTypeOrdinalComparator : Comparator<ExportType> {
    override fun compare(o1: ExportType, o2: ExportType): Int = compareValues(o1.ordinal, o2.ordinal)
}
