/*
 * Enumerates the distinct failure reasons a backup operation can report.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

enum class BackupError {
    NOT_A_BACKUP,
    NEWER_VERSION,
    WRONG_ACCOUNT,
    WRONG_PASSWORD,
    TOO_LARGE,
    DAMAGED
}
