/*
 * Formats amounts, dates, file sizes and bill due badges as display strings with fixed US symbols
 * and month names, so the output does not change with the device locale. Money shows cents only
 * when an amount still has a fractional part after rounding to two places. parseDecimal accepts
 * the ungrouped text that editAmount produces.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

object Fmt {
    private val symbols = DecimalFormatSymbols(Locale.US)
    private val fmt0 = DecimalFormat("#,##0", symbols)
    private val fmt2 = DecimalFormat("#,##0.00", symbols)
    private val shortFmt = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    private val mediumFmt = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    private val monthYearFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
    private val monthShortFmt = DateTimeFormatter.ofPattern("MMM", Locale.US)
    private val timeFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /** Grouped number; `fraction` 0 for whole, otherwise 2 for cents. */
    fun number(value: BigDecimal, fraction: Int): String {
        val f = if (fraction == 0) fmt0 else fmt2
        // Rounds to the chosen scale first, so fraction 2 turns 1234.5 into 1,234.50.
        return f.format(value.roundedScale(if (fraction == 0) 0 else 2))
    }

    private fun hasCents(value: BigDecimal): Boolean =
        value.roundedScale(0).compareTo(value.roundedScale(2)) != 0

    fun money(value: BigDecimal, currency: CurrencyCode, compact: Boolean = false): String {
        val d = value.toDouble()
        // The compact form goes through Double with one decimal: 2,340,000 gives 2.3M, while
        // 150,000,000 drops the decimal as 150M.
        if (compact && abs(d) >= 1_000_000) {
            val m = d / 1_000_000
            val s = if (abs(m) >= 100) String.format(Locale.US, "%.0f", m) else String.format(Locale.US, "%.1f", m)
            return "${currency.name} ${s}M"
        }
        return "${currency.name} ${plainAmount(value)}"
    }

    fun plainAmount(value: BigDecimal): String =
        number(value.roundedScale(2), if (hasCents(value)) 2 else 0)

    fun editAmount(value: BigDecimal): String = plainAmount(value).replace(",", "")

    fun parseDecimal(text: String): BigDecimal? {
        val cleaned = text.replace(",", "").replace(" ", "")
        // Only digits and dots survive this check, so a minus sign or currency symbol returns
        // null.
        if (cleaned.isEmpty() || cleaned.any { !it.isDigit() && it != '.' }) return null
        // A lone or repeated dot is rejected here, while 5. and .5 still reach BigDecimal.
        if (cleaned.count { it == '.' } > 1 || cleaned == ".") return null
        return runCatching { BigDecimal(cleaned) }.getOrNull()
    }

    fun shortDate(ms: Long): String = DateUtil.toDateTime(ms).format(shortFmt)
    fun mediumDate(ms: Long): String = DateUtil.toDateTime(ms).format(mediumFmt)
    fun monthYear(ms: Long): String = DateUtil.toDateTime(ms).format(monthYearFmt)
    fun monthShort(ms: Long): String = DateUtil.toDateTime(ms).format(monthShortFmt)
    fun time(ms: Long): String = DateUtil.toDateTime(ms).format(timeFmt)

    /**
     * Overdue and due-soon counts use singular wording for one day, and any state not listed falls
     * back to the short next-due date.
     */
    fun dueBadge(bill: Bill, now: Long = DateUtil.now()): String = when (val s = RecurrenceEngine.dueState(bill, now)) {
        is DueState.Overdue -> if (s.days == 1) "1 day late" else "${s.days} days late"
        DueState.DueToday -> "Today"
        is DueState.DueSoon -> if (s.days == 1) "Tomorrow" else shortDate(bill.nextDueDate)
        DueState.Paused -> "Paused"
        DueState.Cancelled -> "Cancelled"
        DueState.Completed -> "Paid off"
        else -> shortDate(bill.nextDueDate)
    }

    fun fileSize(bytes: Long): String {
        // Uses 1,000-based units: 1,500 bytes rounds to 2 KB, and 2,500,000 bytes gives 2.5 MB.
        if (bytes < 1_000) return "$bytes bytes"
        val kb = bytes / 1_000.0
        if (kb < 1_000) return "${kb.roundToInt()} KB"
        return String.format(Locale.US, "%.1f MB", kb / 1_000.0)
    }

    /**
     * Expects a fraction, so 0.256 gives 26%.
     */
    fun percent(value: Double): String = "${(value * 100).roundToInt()}%"
    fun oneDecimal(value: Double): String = String.format(Locale.US, "%.1f", value)
}
