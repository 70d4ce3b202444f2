/*
 * Immutable invite value; role is a plain String, and both times are Long.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

data class RemoteInvite(
    val id: String,
    val email: String,
    val role: String,
    val expiresAt: Long,
    val createdAt: Long,
)
