/*
 * Record pairing a name with a b64 string, which kotlinx.serialization can encode and decode.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BackupFile(
    val name: String,
    val b64: String
)
