package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Maps the server's view of a household's plan onto what the app may honour, weighed against
 * the clock.
 */
object EntitlementRules {

    /** Statuses that still grant the plan. */
    private val liveStatuses = setOf("active", "cancelled", "grace")

    /** The plan a paying household is on, as the server names it. */
    fun planOf(e: ServerEntitlement): WealthPlan = when (e.plan) {
        "premium" -> WealthPlan.PREMIUM
        "family" -> WealthPlan.FAMILY
        else -> WealthPlan.FREE
    }

    /** True only for a paid plan with a live status that is not yet past its expiry. */
    fun isLive(e: ServerEntitlement, now: Long): Boolean =
        planOf(e).isPaid &&
            e.status in liveStatuses &&
            e.expiresAt != null &&
            now < e.expiresAt
    // Strict at the boundary: at the instant it lapses, the plan is already gone.

    /**
     * The plan to act on. An expired, revoked or unconfirmed purchase resolves to FREE.
     */
    fun effectivePlan(e: ServerEntitlement, now: Long): WealthPlan =
        if (isLive(e, now)) planOf(e) else WealthPlan.FREE

    /** Whether the household-sharing features are open to this household. */
    fun householdPlan(e: ServerEntitlement, now: Long): Boolean =
        isLive(e, now) && planOf(e) == WealthPlan.FAMILY

    /**
     * Whether a PRO gate is lifted: only by a live entitlement that is not a test purchase.
     */
    fun unlocksPremium(e: ServerEntitlement, now: Long): Boolean =
        isLive(e, now) && !e.isTest
}
