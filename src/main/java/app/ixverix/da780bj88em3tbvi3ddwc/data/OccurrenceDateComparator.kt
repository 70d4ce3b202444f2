/*
 * Orders occurrences ascending by date, so the earliest occurrences come first.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

internal class OccurrenceDateComparator : Comparator<Occurrence> {
    override fun compare(a: Occurrence, b: Occurrence): Int = a.date.compareTo(b.date)
}
