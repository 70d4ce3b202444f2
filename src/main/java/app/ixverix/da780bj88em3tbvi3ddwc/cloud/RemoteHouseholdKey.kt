/*
 * Immutable value pairing version and userId with a wrappedKey string.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

data class RemoteHouseholdKey(
    val version: Int,
    val userId: String,
    val wrappedKey: String,
)
