/*
 * Immutable snapshot of cloud sync state whose defaults describe an off, free, idle status with
 * nothing pending.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.EntitlementRules
import app.ixverix.da780bj88em3tbvi3ddwc.data.ServerEntitlement

/**
 * familyPlan is not stored: each read checks the entitlement against the current clock, so the
 * same copy can answer differently over time.
 */
data class CloudStatus(
    val phase: SyncPhase = SyncPhase.OFF,
    val pending: Int = 0,
    val conflicts: Int = 0,
    val lastSyncAt: Long? = null,
    val message: String? = null,
    val fix: SyncFix = SyncFix.NONE,
    val household: HouseholdInfo? = null,
    val entitlement: ServerEntitlement = ServerEntitlement.FREE,
    val incoming: List<IncomingInvite> = emptyList(),
    val waitingForKey: Boolean = false,
    val version: Int = 0,
) {
    /** Whether the entitlement grants the household plan at the current time. */
    val familyPlan: Boolean
        get() = EntitlementRules.householdPlan(entitlement, System.currentTimeMillis())
}
