/*
 * Immutable member value: userId, a String role, and a Long joinedAt.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

data class RemoteMember(
    val userId: String,
    val role: String,
    val joinedAt: Long,
)
