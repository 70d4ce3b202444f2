/*
 * Holds a summed BigDecimal total, a count of missing entries, the source currencies, and an
 * optional oldest rate date.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

data class ConvertedTotal(
    val total: BigDecimal,
    val missing: Int,
    val convertedFrom: Set<CurrencyCode>,
    /** Oldest exchange-rate date used, if any. */
    val oldestRateDate: Long?,
) {
    /**
     * True only when missing is zero, so a missing count of 2 gives false.
     */
    val isComplete: Boolean get() = missing == 0
}
