/*
 * Immutable profile value; only publicKey may be null, never displayName.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

data class RemoteProfile(
    val id: String,
    val displayName: String,
    val publicKey: String?,
)
