/*
 * Serializable invite record addressed to an email, with role and expiry time.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

@Serializable
data class InviteInfo(val id: String, val email: String, val role: String, val expiresAt: Long)
