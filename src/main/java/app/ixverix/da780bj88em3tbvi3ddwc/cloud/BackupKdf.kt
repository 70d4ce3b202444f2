/*
 * Serializable key-derivation parameters: algorithm, salt and iteration count for backups.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BackupKdf(
    val alg: String = "pbkdf2-sha256",
    val salt: String,
    val iterations: Int,
)
