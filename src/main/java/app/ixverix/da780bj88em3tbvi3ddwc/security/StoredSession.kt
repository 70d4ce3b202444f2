/*
 * Serializable record of a user's id, email, access and refresh tokens and expiry; optional
 * profile fields default empty, pendingLegacyID null.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import kotlinx.serialization.Serializable

@Serializable
data class StoredSession(
    val userId: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val fullName: String = "",
    val phone: String = "",
    val pendingLegacyID: String? = null,
)
