/*
 * A serializable bill record whose due dates are derived rather than stored. Each read passes
 * anchorDate, recurrence, cycleIndex and dueDayRule to RecurrenceEngine.dueDate. Moving through
 * cycles changes cycleIndex, and reschedule resets it to zero at a new anchor. Payment toward the
 * current cycle is measured as paidTowardCycle against amount.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input fall back to these defaults, so id and createdAt get fresh
 * values there too.
 */
@Serializable
data class Bill(
    val id: String = newId(),
    val name: String,
    val provider: String,
    val category: BillCategory,
    @Serializable(with = BigDecimalSerializer::class) val amount: BigDecimal,
    val currency: CurrencyCode,
    val isVariable: Boolean = false,
    val recurrence: Recurrence,
    /** Base date the recurrence's cycles are counted from. */
    val anchorDate: Long,
    val cycleIndex: Int = 0,
    val reminderOffsets: List<Int> = listOf(7, 3, 1, 0, -1),
    val paymentMethod: String = "",
    val status: BillStatus = BillStatus.ACTIVE,
    val notes: String = "",
    @Serializable(with = BigDecimalSerializer::class) val paidTowardCycle: BigDecimal = BigDecimal.ZERO,
    val snoozedUntil: Long? = null,
    val linkedHoldingID: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** How each cycle's due day is resolved from the anchor. */
    val dueDayRule: DueDayRule = DueDayRule.FIXED,
    /** Optional start date (ms). */
    val startDate: Long? = null,
    /** Optional date after which this bill has ended. */
    val endDate: Long? = null,
    /** Who this bill is for; defaults to personal. */
    val owner: OwnerScope = OwnerScope.PERSONAL,
    /** Optional free-text label for who a Kids-scoped bill is for. */
    val childName: String = "",
    /** Who can see this bill; defaults to only me. */
    val visibility: BillVisibility = BillVisibility.ONLY_ME,
) {
    /** Current cycle's concrete due date, per this bill's due-day rule. */
    val nextDueDate: Long get() = RecurrenceEngine.dueDate(anchorDate, recurrence, cycleIndex, dueDayRule)

    /** The concrete due date of a given cycle, per this bill's due-day rule. */
    fun dueDateAt(index: Int): Long = RecurrenceEngine.dueDate(anchorDate, recurrence, index, dueDayRule)

    /**
     * Clamped at zero, so an overpayment reads as nothing left: amount 50 with 60 paid gives 0,
     * not -10.
     */
    val remainingThisCycle: BigDecimal
        get() = (amount - paidTowardCycle).max(BigDecimal.ZERO)

    /**
     * Only ACTIVE counts, so any other status makes the bill untrackable.
     */
    val isTrackable: Boolean get() = status == BillStatus.ACTIVE

    /** True once [date] is past this bill's end date (if one is set). */
    fun isAfterEnd(date: Long): Boolean {
        // With no end date set, the bill never ends.
        val end = endDate ?: return false
        // Both sides are taken at the start of their day, so any time on the end date itself is
        // not yet after the end.
        return DateUtil.startOfDay(date) > DateUtil.startOfDay(end)
    }

    /** A copy re-anchored at [nextDue] with the given recurrence and rule.
     *  If the date, recurrence and rule are unchanged, only the recurrence is replaced. */
    fun reschedule(
        nextDue: Long,
        newRecurrence: Recurrence,
        newRule: DueDayRule = dueDayRule,
    ): Bill {
        val day = DateUtil.startOfDay(nextDue)
        // nextDueDate is computed from the current anchor, cycle index and rule.
        val sameDate = DateUtil.sameDay(day, nextDueDate)
        // When nothing changes, the anchor and cycleIndex are kept, so the count of elapsed cycles
        // is preserved.
        if (sameDate && newRecurrence == recurrence && newRule == dueDayRule) {
            return copy(recurrence = newRecurrence)
        }
        // Otherwise the start of the new due day becomes the anchor with cycleIndex 0, so the new
        // schedule's first cycle is counted from that day.
        return copy(
            recurrence = newRecurrence,
            anchorDate = day,
            cycleIndex = 0,
            dueDayRule = newRule,
        )
    }
}
