/*
 * Holds one month's spending per category in a single base currency; the totals are recomputed
 * from rows on every access and are never stored.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.YearMonth

/** Budget vs actuals for one month in a single base currency. */
data class BudgetSummary(
    val month: YearMonth,
    val base: CurrencyCode,
    val rows: List<CategorySpend>,
    val unconverted: List<Transaction>,
    val income: BigDecimal,
    val convertedFrom: Set<CurrencyCode>,
    val oldestRateDate: Long?,
) {
    /**
     * Rows with a null budget fail the comparison with true and drop out, so totalAvailable and
     * budgetedSpent skip them.
     */
    val budgeted: List<CategorySpend> get() = rows.filter { it.budget?.isSet == true }
    val totalAvailable: BigDecimal get() = budgeted.fold(BigDecimal.ZERO) { a, r -> a + r.available }
    val totalSpent: BigDecimal get() = rows.fold(BigDecimal.ZERO) { a, r -> a + r.spent }
    val budgetedSpent: BigDecimal get() = budgeted.fold(BigDecimal.ZERO) { a, r -> a + r.spent }
}
