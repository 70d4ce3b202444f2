/*
 * Closed list of recovery situations; `RecoveryInfo` pairs one of them with a title, a message and
 * a retry flag.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * What stands between the user and the app, if anything.
 */
enum class RecoveryKind {
    MIGRATION_FAILED,
    RESTORED_FROM_BACKUP,
    UNREADABLE,
    OTHER_ACCOUNT,
    ENCRYPTION_PAUSED,
    KEY_UNAVAILABLE,
    LINK_FAILED,
}
