/*
 * A view model that holds the wealth data and derives figures from it. Each edit builds a changed
 * copy of the current data and passes it to commit with an action label and a detail text. Amounts
 * are converted through MoneyMath using the data's own rates, and anything without a usable rate
 * is counted separately rather than added to a total. Monthly snapshots store net worth per month
 * and currency. netWorthTrend merges them with a live summary, and monthlyChange compares its last
 * two points.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.math.BigDecimal

class WealthStore(application: Application) : AndroidViewModel(application) {

    // ---- Rates ---------------------------------------------------------------

    fun removeRate(c: CurrencyCode) {
        // Drops every entry for c, so any duplicate entries for that currency go as well.
        val item = data.rates.filterNot { it.currency == c }
        commit(data.copy(rates = item), "Exchange rate removed", c.name)
    }

    fun getCurrenciesInUse(): List<CurrencyCode> {
        // The set collapses repeats across all five lists. The base currency is then removed and
        // the rest sorted by enum name. For example, USD bills and EUR goals with a EUR base give
        // [USD].
        val currencies = mutableSetOf<CurrencyCode>()
        data.bills.forEach { currencies.add(it.currency) }
        data.holdings.forEach { currencies.add(it.currency) }
        data.goals.forEach { currencies.add(it.currency) }
        data.cashFlow.forEach { currencies.add(it.currency) }
        data.transactions.forEach { currencies.add(it.currency) }
        currencies.remove(base)
        return currencies.sortedBy { it.name }
    }

    // ---- Summary -------------------------------------------------------------

    fun summary(owner: OwnerScope? = null, source: WealthData = data): WealthSummary {
        // Totals use the base currency of source, not necessarily of the current data, which lets
        // recordSnapshot summarise data before it is committed.
        val target = source.settings.baseCurrency
        val snapshot = WealthSummary(target)
        val rates = source.rates

        for (h in source.holdings) {
            // A null owner includes every holding.
            if (owner != null && h.owner != owner) continue
            val v = convertWith(source, h.ownedValue, h.currency, target)
            // A holding that cannot be converted goes to unconverted and adds to no total.
            if (v == null) {
                snapshot.unconverted.add(h)
                continue
            }
            if (h.currency != target) {
                snapshot.convertedFrom.add(h.currency)
                val dated = MoneyMath.rateDate(h.currency, target, rates)
                // oldestRateDate keeps the earliest rate date among converted holdings, so a
                // caller can show how old the oldest rate used is.
                if (dated != null) {
                    val cur = snapshot.oldestRateDate
                    snapshot.oldestRateDate = if (cur != null) minOf(cur, dated) else dated
                }
            }
            // Each holding adds to exactly one group total. Assets also feed their kind's
            // allocation bucket and, for CASH, the cash total. All investments share the
            // INVESTMENTS bucket.
            when (h.group) {
                HoldingGroup.ASSET -> {
                    snapshot.physicalAssets = snapshot.physicalAssets.add(v)
                    snapshot.allocation[h.kind.allocation] =
                        (snapshot.allocation[h.kind.allocation] ?: BigDecimal.ZERO).add(v)
                    if (h.kind == HoldingKind.CASH) snapshot.cash = snapshot.cash.add(v)
                }
                HoldingGroup.INVESTMENT -> {
                    snapshot.investments = snapshot.investments.add(v)
                    snapshot.allocation[AllocationBucket.INVESTMENTS] =
                        (snapshot.allocation[AllocationBucket.INVESTMENTS] ?: BigDecimal.ZERO).add(v)
                }
                HoldingGroup.LIABILITY -> snapshot.liabilities = snapshot.liabilities.add(v)
                HoldingGroup.RECEIVABLE -> snapshot.receivables = snapshot.receivables.add(v)
            }
            // Liquidity depends on kind alone, so a liquid kind adds here whatever its group.
            if (h.kind.isLiquid) snapshot.liquid = snapshot.liquid.add(v)
        }
        return snapshot
    }

    private fun convertWith(in_: WealthData, amount: BigDecimal, from: CurrencyCode, to: CurrencyCode): BigDecimal? {
        return MoneyMath.convert(amount, from, to, in_.rates)
    }

    // ---- Snapshots -----------------------------------------------------------

    // Updates this month's snapshot in the base currency, or appends a new one.
    private fun recordSnapshot(d: WealthData, now: Long = DateUtil.now()): WealthData {
        // With no holdings the data is returned unchanged and no snapshot is written.
        if (d.holdings.isEmpty()) return d
        val month = DateUtil.monthStart(now)
        val net = summary(source = d).netWorth
        val base = d.settings.baseCurrency
        val updated: List<NetWorthSnapshot>
        // Matching on month and base currency means a change of base currency appends a new entry
        // and keeps the old-currency one.
        if (d.snapshots.any { it.month == month && it.currency == base }) {
            updated = d.snapshots.map {
                if (it.month == month && it.currency == base) it.copy(value = net) else it
            }
        } else {
            updated = d.snapshots + NetWorthSnapshot(month = month, value = net, currency = base)
        }
        return d.copy(snapshots = updated)
    }

    fun netWorthTrend(months: Int = 12, now: Long = DateUtil.now()): List<TrendPoint> {
        val thisMonth = DateUtil.monthStart(now)
        val snaps = mutableMapOf<Long, BigDecimal>()
        for (s in data.snapshots) {
            // Unconvertible snapshots are skipped. If two snapshots share a month, the later one
            // in the list wins.
            val v = convert(s.value, s.currency, base)
            if (v != null) snaps[s.month] = v
        }
        // The live net worth always replaces any stored value for the current month.
        snaps[thisMonth] = summary().netWorth
        // Future months are dropped, the rest sorted by month start, and only the newest kept. For
        // example, 14 points with months = 12 keep the last 12.
        return snaps.filter { it.key <= thisMonth }
            .toSortedMap()
            .entries.toList()
            .takeLast(months)
            .map { TrendPoint(it.key, it.value.toDouble()) }
    }

    // Relative change between the last two trend points.
    fun monthlyChange(now: Long = DateUtil.now()): Double? {
        val trend = netWorthTrend(now = now)
        if (trend.size < 2) return null
        val previous = trend[trend.size - 2].value
        // A zero base month would divide by zero. Dividing by its absolute value keeps the sign
        // meaning up: moving from -200 to -100 gives +0.5.
        if (previous == 0.0) return null
        return (trend.last().value - previous) / kotlin.math.abs(previous)
    }

    // ---- Goals ---------------------------------------------------------------

    fun upsertGoal(g: Goal) {
        if (data.goals.any { it.id == g.id }) {
            val item = data.goals.map { if (it.id == g.id) g else it }
            commit(data.copy(goals = item), "Goal edited", g.name)
        } else {
            commit(data.copy(goals = data.goals + g), "Goal added", g.name)
        }
    }

    fun contribute(goalID: String, amount: BigDecimal) {
        // Zero is ignored, and negative amounts withdraw.
        if (amount.signum() == 0) return
        val g = goal(goalID) ?: return
        // Clamped at zero: saved 50 with amount -80 gives 0, not -30.
        val saved = maxOf(g.saved.add(amount), BigDecimal.ZERO)
        val updated = g.copy(saved = saved)
        commit(
            data.copy(goals = data.goals.map { if (it.id == goalID) updated else it }),
            "Goal contribution", "${g.name} \u00b7 ${Fmt.money(amount, g.currency)}",
        )
    }

    fun deleteGoal(id: String) {
        // An unknown id does nothing, and nothing is committed.
        val g = goal(id) ?: return
        commit(
            data.copy(goals = data.goals.filterNot { it.id == id }),
            "Goal deleted", g.name,
        )
    }

    // ---- Cash flow / bills ---------------------------------------------------

    fun upsertCashFlow(item: CashFlowItem) {
        val direction = item.direction.label
        if (data.cashFlow.any { it.id == item.id }) {
            val cf = data.cashFlow.map { if (it.id == item.id) item else it }
            commit(data.copy(cashFlow = cf), "$direction edited", item.name)
        } else {
            commit(data.copy(cashFlow = data.cashFlow + item), "$direction added", item.name)
        }
    }

    fun deleteCashFlow(id: String) {
        val item = data.cashFlow.firstOrNull { it.id == id } ?: return
        commit(
            data.copy(cashFlow = data.cashFlow.filterNot { it.id == id }),
            "${item.direction.label} deleted", item.name,
        )
    }

    fun cashFlowSummary(now: Long = DateUtil.now()): CashFlowSummary {
        val s = CashFlowSummary(base)
        for (item in data.cashFlow) {
            // One-time items count only in the month of their date. Recurring items are scaled to
            // a monthly amount by monthlyFactor.
            if (item.frequency == CashFlowFrequency.ONE_TIME && !DateUtil.sameMonth(item.date, now)) continue
            val amount = item.amount.multiply(item.frequency.monthlyFactor, MC)
            val converted = convert(amount, item.currency, base)
            // Items without a rate are counted, not summed.
            if (converted == null) { s.unconvertedCount += 1; continue }
            if (item.direction == CashFlowDirection.INCOME) s.income = s.income.add(converted)
            else s.otherExpenses = s.otherExpenses.add(converted)
        }
        // monthlyBillObligations returns the bill total and its own count of unconvertible bills,
        // which is added to the cash flow count.
        val (bills, count) = monthlyBillObligations()
        s.bills = bills
        s.unconvertedCount += count
        return s
    }

}
