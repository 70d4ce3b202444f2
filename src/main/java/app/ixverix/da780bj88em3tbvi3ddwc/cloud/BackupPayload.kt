/*
 * What a backup file seals: the account's wealth data and the attached files riding along.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData
import kotlinx.serialization.Serializable

@Serializable
data class BackupPayload(
    val data: WealthData,
    val files: List<BackupFile>,
)
