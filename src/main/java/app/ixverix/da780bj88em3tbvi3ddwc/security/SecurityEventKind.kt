/*
 * Lists every category a SecurityEvent can carry, each with a readable label for showing to
 * people.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

/**
 * Stored events hold the constant's name, not its label. Renaming a constant makes older log files
 * fail to decode, and SecurityLog.entries() then returns an empty list.
 */
enum class SecurityEventKind(val label: String) {
    SIGNED_UP("Account created"),
    SIGNED_IN("Signed in"),
    SIGNED_OUT("Signed out"),
    SESSION_EXPIRED("Session ended"),
    PASSWORD_RESET("Password changed"),
    ACCOUNT_LINKED("Records from this phone linked"),
    RECORDS_ENCRYPTED("Records encrypted on this phone"),
    LOCK_ON("App lock turned on"),
    LOCK_OFF("App lock turned off"),
    LOCK_TIMEOUT("Lock timing changed"),
    PIN_SET("PIN set"),
    PIN_REMOVED("PIN removed"),
    PIN_DISABLED("PIN switched off after too many tries"),
    UNLOCKED_WITH_PASSWORD("Unlocked with account password"),
    DOCUMENT_DELETED("Document deleted"),
    VAULT_CLEARED("Vault cleared"),
    DATA_ERASED("All data erased"),
    ACCOUNT_DELETED("Account deletion requested"),
    SYNC_ON("Cloud sync turned on"),
    SYNC_UNLOCKED("Cloud copy opened on this phone"),
    RECOVERY_CODE_REPLACED("New recovery code created"),
    BACKUP_CREATED("Encrypted backup created"),
    BACKUP_RESTORED("Backup restored"),
    LOCAL_COPY_REMOVED("Records removed from this phone at sign-out"),
}
