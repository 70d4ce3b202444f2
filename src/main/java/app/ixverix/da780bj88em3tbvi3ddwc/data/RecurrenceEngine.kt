/*
 * Computes bill dates on demand from an anchor, a recurrence and a cycle index. dueDate steps the
 * anchor by the recurrence. For month or year steps it then moves the result within its month by a
 * due-day rule. occurrences walks successive indices through the bill to list the dates that fall
 * in a range. dueState classifies the next due date against now, and reminderDates turns reminder
 * offsets and any snooze into future alarm times.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * "Generate, don't store": a recurring bill derives every single occurrence date
 * directly from its rule + anchor date + index. Nothing is pre-generated and saved.
 */
object RecurrenceEngine {

    // ----- Due date for a 0-based cycle index -----

    fun dueDate(anchor: Long, recurrence: Recurrence, index: Int, rule: DueDayRule = DueDayRule.FIXED): Long {
        val raw = rawDueDate(anchor, recurrence, index)
        // The due-day rule only applies to recurrences that step by months or years.
        if (rule == DueDayRule.FIXED || !isMonthBased(recurrence)) return raw
        // Example: LAST_DAY on a raw date in February 2024 gives 29 February; the rule changes
        // only the day, never the month.
        return DateUtil.fromLocalDate(applyRule(DateUtil.toLocalDate(raw), rule))
    }

    /** Whether the recurrence steps by calendar months or years. */
    fun isMonthBased(r: Recurrence): Boolean = when (r.kind) {
        RecurrenceKind.MONTHLY,
        RecurrenceKind.QUARTERLY,
        RecurrenceKind.SEMIANNUAL,
        RecurrenceKind.YEARLY -> true
        // CUSTOM counts as month-based only with MONTH or YEAR units, so a custom every-2-weeks
        // bill ignores the due-day rule.
        RecurrenceKind.CUSTOM -> r.unit == RecurrenceUnit.MONTH || r.unit == RecurrenceUnit.YEAR
        else -> false
    }

    /** Moves a date within its month according to the due-day rule. */
    fun applyRule(d: LocalDate, rule: DueDayRule): LocalDate = when (rule) {
        DueDayRule.FIXED -> d
        DueDayRule.LAST_DAY -> d.withDayOfMonth(d.lengthOfMonth())
        DueDayRule.FIRST_WORKING_DAY -> {
            // Starts from the 1st and skips only Saturdays and Sundays, so a 1st that falls on a
            // Saturday gives the 3rd; the input day of month is discarded.
            var date = d.withDayOfMonth(1)
            while (date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY) {
                date = date.plusDays(1)
            }
            date
        }
    }

    private fun rawDueDate(anchor: Long, recurrence: Recurrence, index: Int): Long {
        // Index 0 and any negative index both yield the anchor itself.
        if (index <= 0) return anchor
        val i = index.toLong()
        return when (recurrence.kind) {
            RecurrenceKind.ONE_TIME -> anchor
            RecurrenceKind.DAILY -> DateUtil.addDays(anchor, i)
            RecurrenceKind.WEEKLY -> DateUtil.addDays(anchor, i * 7)
            // Every index is measured from the anchor, not from the previous date; monthly index 2
            // adds 2 months to the anchor.
            RecurrenceKind.MONTHLY -> DateUtil.addMonths(anchor, i * 1)
            RecurrenceKind.QUARTERLY -> DateUtil.addMonths(anchor, i * 3)
            RecurrenceKind.SEMIANNUAL -> DateUtil.addMonths(anchor, i * 6)
            RecurrenceKind.YEARLY -> DateUtil.addYears(anchor, i)
            RecurrenceKind.CUSTOM -> {
                // A zero or negative interval is treated as 1; every 2 weeks at index 3 adds 3 * 2
                // * 7 = 42 days.
                val every = recurrence.every.coerceAtLeast(1)
                when (recurrence.unit) {
                    RecurrenceUnit.DAY -> DateUtil.addDays(anchor, i * every)
                    RecurrenceUnit.WEEK -> DateUtil.addDays(anchor, i * every * 7)
                    RecurrenceUnit.MONTH -> DateUtil.addMonths(anchor, i * every)
                    RecurrenceUnit.YEAR -> DateUtil.addYears(anchor, i * every)
                }
            }
        }
    }

    // ----- Occurrences in a date range -----

    fun occurrences(bill: Bill, start: Long, end: Long, limit: Int = 500): List<Long> {
        if (bill.status != BillStatus.ACTIVE) return emptyList()
        // The DISTANT_PAST sentinel passes through unchanged. Any other start is rounded down to
        // its day so the range compares calendar days.
        val lower = if (start == DateUtil.DISTANT_PAST) start else DateUtil.startOfDay(start)
        // The end is also rounded down, so the range includes any time on the end day.
        val upper = DateUtil.startOfDay(end)

        if (!bill.recurrence.isRecurring) {
            val due = DateUtil.startOfDay(bill.nextDueDate)
            // The check uses the day, but the original nextDueDate timestamp is returned.
            return if (due in lower..upper) listOf(bill.nextDueDate) else emptyList()
        }

        val results = mutableListOf<Long>()
        var index = bill.cycleIndex
        var count = 0
        // limit counts every index visited, including skipped ones before lower, so it bounds the
        // work rather than the result size.
        while (count < limit) {
            val date = bill.dueDateAt(index)
            val day = DateUtil.startOfDay(date)
            // Stops at the first date past the range or the bill's end, which relies on dates
            // growing with the index.
            if (day > upper || bill.isAfterEnd(date)) break
            if (day >= lower) results.add(date)
            index++
            count++
        }
        return results
    }

    // ----- Status -----

    fun daysBetween(from: Long, to: Long): Int =
        ChronoUnit.DAYS.between(DateUtil.toLocalDate(from), DateUtil.toLocalDate(to)).toInt()

    fun dueState(bill: Bill, now: Long = DateUtil.now()): DueState {
        when (bill.status) {
            BillStatus.PAUSED -> return DueState.Paused
            BillStatus.CANCELLED -> return DueState.Cancelled
            BillStatus.COMPLETED -> return DueState.Completed
            BillStatus.ACTIVE -> Unit
        }
        // Differences are whole calendar days between LocalDates, so the time of day is ignored.
        val days = daysBetween(now, bill.nextDueDate)
        return when {
            days < 0 -> DueState.Overdue(-days)
            days == 0 -> DueState.DueToday
            // Examples: due 3 days ago gives Overdue(3), 7 days ahead gives DueSoon(7), and 8 days
            // ahead gives Upcoming(8).
            days <= 7 -> DueState.DueSoon(days)
            else -> DueState.Upcoming(days)
        }
    }

    // ----- Reminders -----

    /** Future reminder timestamps for the current occurrence, including an active snooze. */
    fun reminderDates(bill: Bill, hour: Int, now: Long = DateUtil.now()): List<Long> {
        if (bill.status != BillStatus.ACTIVE) return emptyList()

        // Each offset is subtracted from the due day, then the time is set to the given hour;
        // offset -1 adds a day, landing after the due date.
        var times = bill.reminderOffsets.map { offset ->
            DateUtil.atHour(DateUtil.addDays(DateUtil.startOfDay(bill.nextDueDate), -offset.toLong()), hour)
        }
        // A snooze drops reminders earlier than itself and adds itself if still ahead; with
        // offsets 3 and 1 and a snooze between them, the 1-day reminder and the snooze remain.
        bill.snoozedUntil?.let { snooze ->
            times = times.filter { it >= snooze}
            if (snooze > now) times = times + snooze
        }
        // Past times are dropped and the rest sorted ascending, since offsets may arrive in any
        // order.
        return times.filter { it > now }.sorted()
    }
}
