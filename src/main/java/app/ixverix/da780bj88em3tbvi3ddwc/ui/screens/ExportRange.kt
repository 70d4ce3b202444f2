/*
 * Maps each export choice to a start and end date, either computed from today or taken from the
 * custom pair.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import java.time.LocalDate
import java.time.YearMonth

internal enum class ExportRange(val label: String) {
    THIS_MONTH("This month"), LAST_MONTH("Last month"), THIS_YEAR("This year"),
    LAST_12("Last 12 months"), CUSTOM("Custom");

    fun dates(today: LocalDate, customFrom: LocalDate, customTo: LocalDate): Pair<LocalDate, LocalDate> = when (this) {
        THIS_MONTH -> YearMonth.from(today).atDay(1) to today
        LAST_MONTH -> YearMonth.from(today).minusMonths(1).let { it.atDay(1) to it.atEndOfMonth() }
        THIS_YEAR -> today.withDayOfYear(1) to today
        // Stepping back twelve months and then forward one day gives twelve months ending today;
        // when today is the 10th, the range starts on the 11th a year earlier.
        LAST_12 -> today.minusMonths(12).plusDays(1) to today
        CUSTOM -> customFrom to customTo
    }
}
