/*
 * Serializable invitation into a named household, carrying the inviter's name, offered role and
 * expiry time.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

@Serializable
data class IncomingInvite(
    val id: String,
    val householdId: String,
    val householdName: String,
    val inviterName: String,
    val role: String,
    val expiresAt: Long,
)
