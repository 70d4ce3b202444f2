/*
 * Sorts currency codes alphabetically by enum constant name, not by declaration order.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Orders currency codes by their enum name.
 */
internal class CurrencyNameComparator : Comparator<CurrencyCode> {
    override fun compare(a: CurrencyCode, b: CurrencyCode): Int =
        a.name.compareTo(b.name)
}
