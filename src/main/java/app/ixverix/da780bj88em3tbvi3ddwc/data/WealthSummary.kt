/*
 * Per-category totals for one currency that are updated in place; totalAssets and netWorth are
 * recomputed from them on every read, so they never go stale.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

/** Totals in a single currency. */
data class WealthSummary(
    val currency: CurrencyCode,
    var physicalAssets: BigDecimal = BigDecimal.ZERO,
    var investments: BigDecimal = BigDecimal.ZERO,
    var cash: BigDecimal = BigDecimal.ZERO,
    var liquid: BigDecimal = BigDecimal.ZERO,
    var receivables: BigDecimal = BigDecimal.ZERO,
    var liabilities: BigDecimal = BigDecimal.ZERO,
    val allocation: MutableMap<AllocationBucket, BigDecimal> = mutableMapOf(),
    /** Holdings that were not converted. */
    val unconverted: MutableList<Holding> = mutableListOf(),
    /** Currencies whose holdings were converted into `currency`. */
    val convertedFrom: MutableSet<CurrencyCode> = mutableSetOf(),
    /** Date of the oldest rate used, if any. */
    var oldestRateDate: Long? = null,
) {
    /**
     * Cash, liquid and receivables are not part of total assets, and cash and liquid appear in
     * neither derived value.
     */
    val totalAssets: BigDecimal get() = physicalAssets + investments
    /**
     * Example: physical 100 plus investments 20, receivables 5 and liabilities 30 give a net worth
     * of 95.
     */
    val netWorth: BigDecimal get() = totalAssets + receivables - liabilities
}
