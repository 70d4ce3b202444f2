/*
 * Describes how often a charge repeats and derives from it a monthly cost multiplier, an
 * approximate gap in days between occurrences and a display label. Fixed kinds ignore every and
 * unit. Only CUSTOM reads them, and both the factory and the derived properties treat an every
 * below 1 as 1.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class Recurrence(
    val kind: RecurrenceKind,
    val every: Int = 1,
    val unit: RecurrenceUnit = RecurrenceUnit.MONTH
) {

    /**
     * Only ONE_TIME counts as non-recurring, so CUSTOM is recurring whatever every holds.
     */
    val isRecurring: Boolean get() = kind != RecurrenceKind.ONE_TIME

    companion object {
        val oneTime = Recurrence(RecurrenceKind.ONE_TIME)
        val daily = Recurrence(RecurrenceKind.DAILY)
        val weekly = Recurrence(RecurrenceKind.WEEKLY)
        val monthly = Recurrence(RecurrenceKind.MONTHLY)
        val quarterly = Recurrence(RecurrenceKind.QUARTERLY)
        val semiannual = Recurrence(RecurrenceKind.SEMIANNUAL)
        val yearly = Recurrence(RecurrenceKind.YEARLY)

        /**
         * Non-CUSTOM kinds drop the given every and unit, so of(MONTHLY, 3) equals monthly.
         */
        fun of(kind: RecurrenceKind, every: Int = 1, unit: RecurrenceUnit = RecurrenceUnit.MONTH): Recurrence =
            if (kind == RecurrenceKind.CUSTOM) Recurrence(kind, every.coerceAtLeast(1), unit)
            else Recurrence(kind)
    }

    /** Factor to convert an amount charged per occurrence into a monthly equivalent. */
    val monthlyFactor: BigDecimal
        get() {
            val dailyDays = bd("30.436875") // avg days/month
            val weeklyDays = bd("4.348125") // avg weeks/month
            return when (kind) {
                RecurrenceKind.ONE_TIME -> BigDecimal.ZERO
                RecurrenceKind.DAILY -> dailyDays
                RecurrenceKind.WEEKLY -> weeklyDays
                RecurrenceKind.MONTHLY -> BigDecimal.ONE
                RecurrenceKind.QUARTERLY -> BigDecimal.ONE.divSafe(bd(3))
                RecurrenceKind.SEMIANNUAL -> BigDecimal.ONE.divSafe(bd(6))
                RecurrenceKind.YEARLY -> BigDecimal.ONE.divSafe(bd(12))
                // CUSTOM divides the per-unit monthly factor by the interval length. For example,
                // every 2 weeks gives 4.348125 divided by 2, about 2.17 charges a month.
                RecurrenceKind.CUSTOM -> {
                    val n = bd(every.coerceAtLeast(1))
                    when (unit) {
                        RecurrenceUnit.DAY -> dailyDays.divSafe(n)
                        RecurrenceUnit.WEEK -> weeklyDays.divSafe(n)
                        RecurrenceUnit.MONTH -> BigDecimal.ONE.divSafe(n)
                        // Yearly intervals divide by 12 times n, so every 2 years gives 1/24 of
                        // the amount per month.
                        RecurrenceUnit.YEAR -> BigDecimal.ONE.divSafe(bd(12).multiply(n))
                    }
                }
            }
        }

    /** Approximate days between occurrences. */
    val approximateDays: Int
        get() = when (kind) {
            // ONE_TIME yields 30 here, even though monthlyFactor gives it zero.
            RecurrenceKind.ONE_TIME -> 30
            RecurrenceKind.DAILY -> 1
            RecurrenceKind.WEEKLY -> 7
            RecurrenceKind.MONTHLY -> 30
            RecurrenceKind.QUARTERLY -> 91
            RecurrenceKind.SEMIANNUAL -> 182
            RecurrenceKind.YEARLY -> 365
            RecurrenceKind.CUSTOM -> {
                val n = every.coerceAtLeast(1)
                when (unit) {
                    RecurrenceUnit.DAY -> n
                    RecurrenceUnit.WEEK -> n * 7
                    // Months count as a flat 30 days here, not the 30.436875 average used in
                    // monthlyFactor.
                    RecurrenceUnit.MONTH -> n * 30
                    RecurrenceUnit.YEAR -> n * 365
                }
            }
        }

    val label: String
        get() = when (kind) {
            // When every is 1, the last character of the lowercased unit label is dropped.
            // Otherwise the count is followed by the full lowercased label.
            RecurrenceKind.CUSTOM -> if (every == 1) "Every ${unit.label.lowercase().dropLast(1)}" else "Every $every ${unit.label.lowercase()}"
            else -> kind.label
        }
}
