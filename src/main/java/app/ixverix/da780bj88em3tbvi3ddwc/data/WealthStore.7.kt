/*
 * Holds the operations that change and query a personal-finance model: category budgets, custom
 * categories, bills, holdings and exchange rates. Every change builds a new copy of `data` with
 * the affected lists rewritten and hands it to `commit` with a short title and detail, so no list
 * is edited in place. Bill queries all start from activeBills, and sums go through convert into
 * the base currency, counting items without a rate instead of failing. Rates are kept as one value
 * per currency against a pivot currency, so any pair converts through that pivot.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.math.BigDecimal
import java.time.YearMonth

@Suppress("MemberVisibilityCanBePrivate")
class WealthStore(application: Application) : AndroidViewModel(application) {

    /**
     * A zero or negative amount means "remove the budget". Otherwise the budget is created or
     * replaced, and its start month can only move earlier: with an existing start of 2024-03, a
     * from of 2024-05 keeps 2024-03, while a from of 2024-01 moves it back.
     */
    fun setBudget(categoryID: String, amount: BigDecimal, rollOver: Boolean, from: YearMonth) {
        val categoryName = categoryName(categoryID)
        if (amount.signum() <= 0) {
            // Removing a category that has no budget returns early, so nothing is committed.
            if (budgetFor(categoryID) == null) return
            commit(
                data.copy(budgets = data.budgets.filterNot { it.categoryID == categoryID }),
                title = "Budget removed",
                detail = categoryName
            )
            return
        }
        val existing = budgetFor(categoryID)
        // Keep the earlier of the existing start month and [from].
        val start = existing?.startMonth?.let(BudgetMath::parse)?.let { existingStart ->
            if (existingStart < from) existingStart else from
        } ?: from
        val budget = CategoryBudget(categoryID, amount, rollOver, BudgetMath.key(start))
        // An edit replaces the entry where it stands, keeping list order, while a new budget is
        // appended.
        val budgets = if (existing != null) {
            data.budgets.map { if (it.categoryID == categoryID) budget else it }
        } else {
            data.budgets + budget
        }
        commit(
            data.copy(budgets = budgets),
            title = if (existing != null) "Budget edited" else "Budget set",
            detail = "$categoryName · ${Fmt.money(amount, base)}"
        )
    }

    /**
     * The name is trimmed and cut to 40 characters, and a blank result returns null. The duplicate
     * check ignores case but only looks within the same kind, so an expense "Rent" and an income
     * "rent" can both exist. A second expense "RENT" shows a warning toast and returns null.
     */
    fun addCategory(name: String, kind: TxnKind = TxnKind.EXPENSE): BudgetCategory? {
        val trimmed = name.trim().take(40)
        if (trimmed.isEmpty()) return null
        if (categories.any { it.kind == kind && it.name.equals(trimmed, ignoreCase = true) }) {
            showToast("You already have a category called $trimmed.", ToastKind.WARNING)
            return null
        }
        val category = BudgetCategory(
            id = Categories.customID(trimmed, data.customCategories),
            name = trimmed,
            kind = kind,
            isCustom = true
        )
        commit(data.copy(customCategories = data.customCategories + category), title = "Category added", detail = trimmed)
        return category
    }

    /**
     * Only custom categories can be renamed. An unknown id, a blank name or an exactly unchanged
     * name (compared with case) returns without a commit.
     */
    fun renameCategory(id: String, name: String) {
        val trimmed = name.trim().take(40)
        val old = data.customCategories.firstOrNull { it.id == id } ?: return
        if (trimmed.isEmpty() || trimmed == old.name) return
        commit(
            data.copy(customCategories = data.customCategories.map {
                if (it.id == id) it.copy(name = trimmed) else it
            }),
            title = "Category renamed",
            detail = "${old.name} → $trimmed"
        )
    }

    fun deleteCategory(id: String) {
        val old = data.customCategories.firstOrNull { it.id == id } ?: return
        // Transactions in the deleted category move to "other" when it is an expense category and
        // to "other_income" otherwise, so none is left pointing at a removed id. Its budget is
        // dropped in the same commit.
        val replacementID = if (old.kind == TxnKind.EXPENSE) "other" else "other_income"
        commit(
            data.copy(
                customCategories = data.customCategories.filterNot { it.id == id },
                budgets = data.budgets.filterNot { it.categoryID == id },
                transactions = data.transactions.map {
                    if (it.categoryID == id) it.copy(categoryID = replacementID) else it
                }
            ),
            title = "Category deleted",
            detail = old.name
        )
    }

    /**
     * The warning level is clamped to 10–150, then the alert level to warn–200, so the alert level
     * is never below the warning level. For example, warn 160 with alert 120 becomes 150 and 150,
     * and warn 5 with alert 300 becomes 10 and 200.
     */
    fun setBudgetThresholds(warn: Int, alert: Int) {
        val warnPct = warn.coerceIn(10, 150)
        val alertPct = alert.coerceIn(warnPct, 200)
        commit(
            data.copy(settings = data.settings.copy(budgetWarnPct = warnPct, budgetCritPct = alertPct)),
            title = "Budget alerts changed",
            detail = "$warnPct% and $alertPct%"
        )
    }

    /**
     * Sorting by nextDueDate here gives every list derived from it, such as overdue and due-soon
     * bills, the same due-date order.
     */
    fun activeBills(): List<Bill> =
        data.bills.filter { it.status == BillStatus.ACTIVE }.sortedBy { it.nextDueDate }

    /** Active bills whose next due date has passed. */
    fun overdueBills(now: Long = DateUtil.now()): List<Bill> =
        activeBills().filter { RecurrenceEngine.daysBetween(now, it.nextDueDate) < 0 }

    /** Active bills due within [days] days. */
    fun dueSoon(days: Int, now: Long = DateUtil.now()): List<Bill> =
        activeBills().filter { RecurrenceEngine.daysBetween(now, it.nextDueDate) in 0..days }

    /** Every occurrence of every active bill that falls inside [start, end], soonest first. */
    fun occurrences(start: Long, end: Long): List<Occurrence> {
        val out = mutableListOf<Occurrence>()
        for (bill in activeBills()) {
            // The first due date is cut to the start of its day, so an occurrence is marked as the
            // current cycle when it falls on the same day, whatever its time.
            val first = DateUtil.startOfDay(bill.nextDueDate)
            for (date in RecurrenceEngine.occurrences(bill, start, end)) {
                out += Occurrence(bill, date, DateUtil.startOfDay(date) == first)
            }
        }
        // Sorting merges all bills into one timeline. sortedBy is stable, so occurrences on the
        // same date keep activeBills order.
        return out.sortedBy { it.date }
    }

    /** Sum converted to base currency of bills due up to [days] days ahead, plus a count that could not be converted. */
    fun upcomingTotal(days: Int, now: Long = DateUtil.now()): Pair<BigDecimal, Int> {
        val end = DateUtil.addDays(now, days)
        var total = BigDecimal.ZERO
        var unconverted = 0
        // The window starts at DateUtil.DISTANT_PAST, so it is bounded only by the end date.
        for (occurrence in occurrences(DateUtil.DISTANT_PAST, end)) {
            val bill = occurrence.bill
            // The current cycle counts only what is still unpaid; future cycles count in full.
            val value = if (occurrence.isCurrentCycle) bill.remainingThisCycle else bill.amount
            val converted = convert(value, bill.currency, base)
            // A bill whose currency has no rate raises the count instead of the total. For
            // example, two bills worth 100 each in base plus one without a rate give (200, 1).
            if (converted != null) total = total + converted else unconverted++
        }
        return total to unconverted
    }

    /** Rough monthly obligations across recurring bills, converted to base currency. */
    fun monthlyBillObligations(): Pair<BigDecimal, Int> {
        var total = BigDecimal.ZERO
        var unconverted = 0
        for (bill in activeBills()) {
            // One-off bills are skipped. Recurring ones are scaled to a monthly figure by
            // monthlyFactor using the MC math context.
            if (!bill.recurrence.isRecurring) continue
            val monthly = bill.amount.multiply(bill.recurrence.monthlyFactor, MC)
            val converted = convert(monthly, bill.currency, base)
            if (converted != null) total = total + converted else unconverted++
        }
        return total to unconverted
    }

    /**
     * Matching is by id: an existing id is replaced in place and a new one is appended. The title
     * uses the holding group's singular name.
     */
    fun upsertHolding(h: Holding) {
        if (data.holdings.any { it.id == h.id }) {
            commit(
                data.copy(holdings = data.holdings.map { if (it.id == h.id) h else it }),
                title = "${h.group.singular} edited", detail = h.name
            )
        } else {
            commit(
                data.copy(holdings = data.holdings + h),
                title = "${h.group.singular} added", detail = h.name
            )
        }
    }

    fun deleteHolding(id: String) {
        // An unknown id returns without committing.
        val old = holding(id) ?: return
        commit(
            data.copy(
                holdings = data.holdings.filterNot { it.id == id },
                // A bill that pointed at a deleted holding stands on its own rather than vanishing.
                bills = data.bills.map { if (it.linkedHoldingID == id) it.copy(linkedHoldingID = null) else it }
            ),
            title = "${old.group.singular} deleted", detail = old.name
        )
    }

    /**
     * A null owner means holdings of every owner in the group are returned.
     */
    fun holdingsIn(group: HoldingGroup, owner: OwnerScope? = null): List<Holding> =
        data.holdings.filter { it.group == group && (owner == null || it.owner == owner) }

    /** Bills that pay toward this account. */
    fun linkedBills(holdingID: String): List<Bill> = data.bills.filter { it.linkedHoldingID == holdingID }

    // --- Exchange rates ----------------------------------------------------------------------

    /** Value of one unit of [c] in the pivot currency. [ExchangeRate.PIVOT] is exactly 1. */
    fun pivotValue(c: CurrencyCode): BigDecimal? =
        if (c == ExchangeRate.PIVOT) BigDecimal.ONE else data.rates.firstOrNull { it.currency == c }?.pivotValue

    /** Epoch-millis the rate for [c] was last set, or null if it has never been set. */
    fun rateDate(c: CurrencyCode): Long? =
        data.rates.firstOrNull { it.currency == c }?.updatedAt

    /** Convert [amount] from one currency to another. Null when a rate is missing. */
    fun convert(amount: BigDecimal, from: CurrencyCode, to: CurrencyCode): BigDecimal? =
        MoneyMath.convert(amount, from, to, data.rates)

    /** Total [items] in the base currency. */
    fun total(items: List<Pair<BigDecimal, CurrencyCode>>): ConvertedTotal =
        MoneyMath.total(items, base, data.rates)

    /** Set what [currency] is worth in [base]. Stored as one relation to the pivot. */
    fun setRate(currency: CurrencyCode, valueInBase: BigDecimal, at: Long = DateUtil.now()) {
        // Rating the base currency against itself, or giving a zero or negative value, is ignored.
        if (currency == base || valueInBase.signum() <= 0) return
        // The stored figure is always a pivot value. If one pivot unit is worth 2 base, base is
        // stored as 0.5. Otherwise, if one base unit is worth 0.5 pivot and the currency is worth
        // 4 base, the currency is stored as 4 × 0.5 = 2.
        val newRates = if (currency == ExchangeRate.PIVOT) {
            // The pivot's own value is fixed, so the base currency is stored against it instead.
            storePivot(data.rates, base, BigDecimal.ONE.divSafe(valueInBase), at)
        } else {
            // If the base currency has no pivot value, the rate cannot be placed and nothing is
            // committed.
            val basePerPivot = pivotValue(base) ?: return
            storePivot(data.rates, currency, valueInBase.multiply(basePerPivot, MC), at)
        }
        // Rounding to 4 places affects only the detail text; the stored value keeps full
        // precision.
        commit(
            data.copy(rates = newRates),
            title = "Exchange rate updated",
            detail = "1 ${currency.name} = ${Fmt.plainAmount(valueInBase.roundedScale(4))} ${base.name}"
        )
    }

    /**
     * Replaces the entry for the currency where it stands, updating its time, or appends a new
     * one. A list with at most one entry per currency keeps that property.
     */
    private fun storePivot(rates: List<ExchangeRate>, currency: CurrencyCode, pivotValue: BigDecimal, at: Long): List<ExchangeRate> {
        val existing = rates.firstOrNull { it.currency == currency }
        return if (existing != null) {
            rates.map { if (it.currency == currency) it.copy(pivotValue = pivotValue, updatedAt = at) else it }
        } else {
            rates + ExchangeRate(currency = currency, pivotValue = pivotValue, updatedAt = at)
        }
    }

    /** Value of one unit of [c] in the base currency. For display. */
    fun rateInBase(c: CurrencyCode): BigDecimal? =
        convert(BigDecimal.ONE, c, base)

    /** Date of the rate between [c] and the base currency. */
    fun pairDate(c: CurrencyCode): Long? =
        MoneyMath.rateDate(c, base, data.rates)

}
