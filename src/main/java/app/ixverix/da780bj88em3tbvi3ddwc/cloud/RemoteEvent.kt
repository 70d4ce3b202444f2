/*
 * Immutable event value; actorId, recordId, recordKind, targetUser, detailEnc and keyVersion may
 * be null.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

data class RemoteEvent(
    val id: Long,
    val actorId: String?,
    val action: String,
    val recordId: String?,
    val recordKind: String?,
    val targetUser: String?,
    val detailEnc: String?,
    val keyVersion: Int?,
    val createdAt: Long,
)
