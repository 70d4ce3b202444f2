/*
 * Describes the user's plan as a serializable value whose defaults let absent JSON keys decode to
 * a free, active, non-test plan.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.Serializable

/**
 * Entitlement for the current user as reported by the server.
 */
@Serializable
data class ServerEntitlement(
    val plan: String = "free",
    val status: String = "active",
    val expiresAt: Long? = null,
    val isTest: Boolean = false,
    val productId: String? = null,
    // 0 = unknown.
    val checkedAt: Long = 0L
) {
    companion object {
        /**
         * Built from defaults only, so checkedAt is 0 and expiresAt is null.
         */
        val FREE = ServerEntitlement()
    }
}
