/*
 * Describes one backup clash by its key, kind, local id and title.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

data class BackupConflict(
    val key: String,
    val kind: String,
    val localId: String,
    val title: String
)
