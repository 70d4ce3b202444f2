/*
 * Derives a month's budget summary from WealthData and stores nothing. summarize groups the
 * month's expenses by category and sums each group at the base currency through spend. It adds
 * carry-in from earlier months through carryInto and turns the fraction spent into a level with
 * levelFor. spend also reports which currencies were converted, which transactions could not be
 * priced and the oldest rate date it used, and summarize merges these across all rows. Budget
 * start months go in and out of the "yyyy-MM" shape through key and parse.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Budget calculations: pure functions over [WealthData]. Budgets, carry-in (rollover) and the
 * per-category levels are all derived here; nothing is stored.
 *
 * Money amounts are [BigDecimal]; see [MoneyMath] for the FX conversions.
 */
object BudgetMath {

    /**
     * Bound on carry-in work: the rollover walk covers at most this many months before the
     * viewed month.
     */
    const val MAX_ROLLOVER_MONTHS = 36

    /** Budget start months are stored in the fixed "yyyy-MM" shape. */
    private val keyFmt = DateTimeFormatter.ofPattern("yyyy-MM", Locale.US)

    fun key(m: YearMonth): String = m.format(keyFmt)
    /**
     * A malformed key gives null instead of throwing. carryInto then returns zero, and summarize
     * treats the budget as already started.
     */
    fun parse(key: String): YearMonth? = runCatching { YearMonth.parse(key, keyFmt) }.getOrNull()

    /** Calendar month of a stored date, via [DateUtil]. */
    fun monthOf(l: Long): YearMonth = YearMonth.from(DateUtil.toLocalDate(l))

    /** Expense transactions in a calendar month (callers filter by accounts/group as needed). */
    fun expensesIn(data: WealthData, month: YearMonth): List<Transaction> =
        data.transactions.filter { it.kind == TxnKind.EXPENSE && monthOf(it.date) == month }

    /** A sum converted at `base`, tracking what couldn't be priced. */
    private data class Spent(
        val total: BigDecimal,
        val originals: Map<CurrencyCode, BigDecimal>,
        val unconverted: List<Transaction>,
        val from: Set<CurrencyCode>,
        val oldest: Long?
    )

    /**
     * Sum transactions at `base`. `oldest` is the MIN over the rate dates of every converted
     * non-base currency, so the staleness stamp is the least-fresh rate actually used.
     */
    private fun spend(
        txns: List<Transaction>,
        base: CurrencyCode,
        rates: List<ExchangeRate>
    ): Spent {
        var total = BigDecimal.ZERO
        val originals = mutableMapOf<CurrencyCode, BigDecimal>()
        val unconverted = mutableListOf<Transaction>()
        val from = mutableSetOf<CurrencyCode>()
        var oldest: Long? = null
        for (t in txns) {
            // Original amounts gather every transaction, including those that fail conversion, so
            // the per-currency figures can exceed what the total reflects.
            originals[t.currency] = (originals[t.currency] ?: BigDecimal.ZERO) + t.amount
            val converted = MoneyMath.convert(t.amount, t.currency, base, rates)
            // An unpriceable transaction is kept out of the total and the source currencies and
            // goes only to the unconverted list.
            if (converted == null) {
                unconverted += t
                continue
            }
            total += converted
            if (t.currency != base) {
                from += t.currency
                // Base-currency amounts need no rate, so they never move the oldest stamp.
                MoneyMath.rateDate(t.currency, base, rates)?.let { oldest = oldest?.let { prev -> minOf(prev, it) } ?: it }
            }
        }
        return Spent(total, originals, unconverted, from, oldest)
    }

    /** No budget → NO_BUDGET, regardless of spend. */
    fun levelFor(
        fraction: Double,
        hasBudget: Boolean,
        warnPercent: Int,
        alertPercent: Int
    ): BudgetLevel {
        if (!hasBudget) return BudgetLevel.NO_BUDGET
        val p = fraction * 100
        // The alert threshold is checked first, so a spend that reaches both thresholds reports
        // OVER. With warn 80, alert 100 and fraction 0.9, p is 90 and the level is WARNING.
        return when {
            p >= alertPercent -> BudgetLevel.OVER
            p >= warnPercent -> BudgetLevel.WARNING
            else -> BudgetLevel.ON_TRACK
        }
    }

    /**
     * Automatic rollover (carry-in) into `month`, expressed at BASE: Σ over budget-started
     * months before it of (allocation − spend at base). Rollover OFF → zero.
     *
     * The walk starts no earlier than MAX_ROLLOVER_MONTHS before `month`.
     */
    fun carryInto(data: WealthData, budget: CategoryBudget, month: YearMonth): BigDecimal {
        if (!budget.rollover) return BigDecimal.ZERO
        val start = parse(budget.startMonth) ?: return BigDecimal.ZERO
        // A start 50 months back is clamped, so the walk covers only the last 36 months. A start 3
        // months back walks exactly those 3 months.
        val horizon = maxOf(start, month.minusMonths(MAX_ROLLOVER_MONTHS.toLong()))
        var carry = BigDecimal.ZERO
        var m = horizon
        val base = data.settings.baseCurrency
        // A start at or after the viewed month skips the loop and leaves the carry at zero.
        while (m < month) {
            val spent = expensesIn(data, m)
                .filter { it.categoryID == budget.categoryID }
                .let { spend(it, base, data.rates).total }
            // Overspending lowers the carry: an amount of 100 against a spend of 130 adds −30.
            // Unconverted spend is not in the total, so it counts as unspent here.
            carry += budget.amount - spent
            m = m.plusMonths(1)
        }
        return carry
    }

    /**
     * Build the whole summary for one month. Every expense category shows, even at zero or
     * without a budget; spend in unknown categories shows as "Uncategorised". Income is the
     * month's INCOME transactions, converted to base.
     */
    fun summarize(data: WealthData, month: YearMonth): BudgetSummary {
        val base = data.settings.baseCurrency
        val spendByCategory: MutableMap<String, MutableList<Transaction>> = mutableMapOf()
        for (t in expensesIn(data, month)) {
            spendByCategory.getOrPut(t.categoryID) { mutableListOf() }.add(t)
        }
        val expenseCats = Categories.forKind(TxnKind.EXPENSE, data.customCategories)
        val knownIDs = expenseCats.map { it.id }.toSet()
        // Each unknown id gets its own row under its real id, and all of them share the
        // "Uncategorised" name.
        val unknownCats = spendByCategory.keys.filter { it !in knownIDs }.map {
            BudgetCategory(id = it, name = "Uncategorised", kind = TxnKind.EXPENSE)
        }
        val categories = expenseCats + unknownCats

        val unconverted = mutableListOf<Transaction>()
        val from = mutableSetOf<CurrencyCode>()
        var oldest: Long? = null
        val warn = data.settings.budgetWarnPercent
        // The alert threshold is raised to at least the warn threshold, so the WARNING band is
        // never inverted.
        val alert = maxOf(data.settings.budgetAlertPercent, warn)

        val rows = categories.map { cat ->
            val txns = spendByCategory[cat.id] ?: emptyList()
            val spent = spend(txns, base, data.rates)
            unconverted += spent.unconverted
            from += spent.from
            // The oldest stamp is merged across rows with the same MIN rule that spend uses.
            spent.oldest?.let { oldest = oldest?.let { prev -> minOf(prev, it) } ?: it }
            // A budget STARTING after the viewed month must not apply to it. The stored budget
            // is untouched; later months still show it.
            val budget = data.budgets.firstOrNull { it.categoryID == cat.id && it.isSet }
                ?.takeIf { b -> parse(b.startMonth)?.let { it <= month } ?: true }
            // Carry-in is recomputed for each category by rescanning the transactions of every
            // earlier month.
            val carry = budget?.let { carryInto(data, it, month) } ?: BigDecimal.ZERO
            val allocated = (budget?.amount ?: BigDecimal.ZERO) + carry
            val fraction: Double = when {
                // With 50 spent against an allocation of 200, the fraction is 0.25.
                allocated.signum() > 0 -> divSafe(spent.total, allocated).toDouble()
                // A row with no budget and no positive spend reads 0. Spend without a budget falls
                // through to 1.0, but levelFor still returns NO_BUDGET.
                spent.total.signum() <= 0 && budget == null -> 0.0
                else -> 1.0 // no positive allocation: counts as fully used
            }
            CategorySpend(
                category = cat,
                budget = budget,
                carry = carry,
                spent = spent.total,
                originals = spent.originals,
                level = levelFor(fraction, budget != null, warn, alert)
            )
        }

        // Only the income total and its source currencies feed the summary. Its unconverted
        // transactions and rate dates are not merged.
        val incomeSpent = spend(
            data.transactions.filter { it.kind == TxnKind.INCOME && monthOf(it.date) == month },
            base,
            data.rates
        )

        // convertedFrom joins the expense and income source currencies.
        return BudgetSummary(
            month = month,
            base = base,
            rows = rows,
            unconverted = unconverted,
            income = incomeSpent.total,
            convertedFrom = from + incomeSpent.from,
            oldestRateDate = oldest
        )
    }
}
