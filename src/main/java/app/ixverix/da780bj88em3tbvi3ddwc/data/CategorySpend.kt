/*
 * Combines a category, its optional budget, the rollover carry and the amount spent into derived
 * figures for available room, remaining room and progress.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

/** Per-category spending measured against its budget. */
data class CategorySpend(
    val category: BudgetCategory,
    val budget: CategoryBudget?,
    /** Rollover carried in (may be negative). */
    val carry: BigDecimal,
    val spent: BigDecimal,
    /** Raw spend per currency. */
    val originals: Map<CurrencyCode, BigDecimal>,
    val level: BudgetLevel,
) {
    /** Total budget room, including any carry-in from rollover. */
    val available: BigDecimal get() = (budget?.amount ?: BigDecimal.ZERO).add(carry)

    /** Remaining left. Negative means overspent. */
    val remaining: BigDecimal get() = available.subtract(spent)

    /** Spent as a fraction of available room; 1.0 when there is no room but something was spent. */
    val fraction: Double
        get() = when {
            // When there is no room, any spending reads as full. For example, a budget of 100 with
            // a carry of -120 gives available -20, so spending 5 reports 1.0. Otherwise the result
            // is spent/available, so 150 of 200 gives 0.75.
            available.signum() <= 0 -> if (spent.signum() > 0) 1.0 else 0.0
            else -> spent.divSafe(available).toDouble()
        }
}
