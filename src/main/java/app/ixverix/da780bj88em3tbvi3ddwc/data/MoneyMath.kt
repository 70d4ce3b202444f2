/*
 * Converts and totals money through one pivot currency. pivot gives a currency's worth in pivot
 * units, and convert divides one pivot value by another. rateDate reports the oldest fetch time
 * behind a conversion, and total runs each item through convert and rateDate into a base currency.
 * Rates arrive as a list on every call, and no state is kept between calls.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

object MoneyMath {

    /** Value of one unit of `c` expressed in the pivot currency. null if unknown rate. */
    fun pivot(c: CurrencyCode, rates: List<ExchangeRate>): BigDecimal? {
        // The pivot needs no entry in rates and is always worth exactly one.
        if (c == ExchangeRate.PIVOT) return BigDecimal.ONE
        return rates.firstOrNull { it.currency == c }?.pivotValue
    }

    /** Convert `amount` from `from` to `to`. Returns null if either rate is missing or not positive. */
    fun convert(amount: BigDecimal, from: CurrencyCode, to: CurrencyCode, rates: List<ExchangeRate>): BigDecimal? {
        // Same currency returns the amount untouched, even with an empty rate list.
        if (from == to) return amount
        val numerator = pivot(from, rates) ?: return null   // pivot units per 1 `from`
        val denominator = pivot(to, rates) ?: return null   // pivot units per 1 `to`
        if (numerator.signum() <= 0 || denominator.signum() <= 0) return null
        // Example: 100 units worth 2 pivot each, converted into a currency worth 0.5 pivot, gives
        // 100 × 2 ÷ 0.5 = 400.
        return amount.multiply(numerator, MC).divide(denominator, MC) // amount × from→pivot ÷ to→pivot
    }

    /** Pivot values store their fetch time; a cross has no fetch time of its own -
     *  report the older of the two, so a displayed rate is as old as its oldest input. */
    fun rateDate(from: CurrencyCode, to: CurrencyCode, rates: List<ExchangeRate>): Long? {
        // Null when both sides are the pivot or no listed rate covers them.
        return listOf(from, to)
            .filterNot { it == ExchangeRate.PIVOT }
            .distinct()
            .mapNotNull { c -> rates.firstOrNull { it.currency == c }?.updatedAt }
            .minOrNull()
    }

    /** Total a list of (amount, currency) pairs in `base`. Items with no known rate are skipped
     *  and counted in `missing`.
     *  usedCurrencies/oldestRateDate describe only the rates actually applied. */
    fun total(
        items: List<Pair<BigDecimal, CurrencyCode>>,
        base: CurrencyCode,
        rates: List<ExchangeRate>,
    ): ConvertedTotal {
        var sum = BigDecimal.ZERO
        var missing = 0
        val used = mutableSetOf<CurrencyCode>()
        var oldest: Long? = null
        for ((amt, cur) in items) {
            val converted = convert(amt, cur, base, rates)
            if (converted == null) {
                missing++
                continue
            }
            sum = sum.add(converted)
            // Same-currency items add no currency or date.
            if (cur != base) {
                used.add(cur)
                val d = rateDate(cur, base, rates)
                if (d != null) oldest = oldest?.let { minOf(it, d) } ?: d
            }
        }
        return ConvertedTotal(sum, missing, used, oldest)
    }
}
