/*
 * Mutable per-currency totals; outflow and surplus recompute from them on every read.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

data class CashFlowSummary(
    val currency: CurrencyCode,
    var income: BigDecimal = BigDecimal.ZERO,
    var bills: BigDecimal = BigDecimal.ZERO,
    var otherExpenses: BigDecimal = BigDecimal.ZERO,
    var unconvertedCount: Int = 0,
) {
    val outflow: BigDecimal get() = bills + otherExpenses
    /**
     * Income 100, bills 30 and other 20 give surplus 50; it goes negative when outflow exceeds
     * income.
     */
    val surplus: BigDecimal get() = income - outflow
}
