/*
 * Serializable backup metadata: format tag, version numbers, account hash, creation time and
 * nested key-derivation parameters.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BackupHeader(
    val format: String = "wealthos-backup",
    val version: Int = 1,
    val appVersion: String,
    val accountHash: String,
    val createdAt: Long,
    val kdf: BackupKdf,
)
