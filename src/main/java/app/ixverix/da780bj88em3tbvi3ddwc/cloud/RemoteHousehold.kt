/*
 * Immutable household value; every field, including keyVersion, is non-null.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

data class RemoteHousehold(
    val id: String,
    val name: String,
    val ownerId: String,
    val keyVersion: Int,
)
