package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/**
 * One scheduled-reminder slot: a stable token for building per-occurrence ids, the send time,
 * and whether the slot was overdue.
 */
data class ReminderSlot(
    /** Stable per-slot token used when building ids. */
    val kind: String,
    /** Epoch ms of the slot. */
    val sendAt: Long,
    /** True when the slot's real time had already passed. */
    val overdue: Boolean,
)
