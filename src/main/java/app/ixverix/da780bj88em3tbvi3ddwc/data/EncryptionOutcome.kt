/*
 * Callers can match these three results exhaustively, so a when over them needs no else branch.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Result of encrypting stored records: how many were encrypted, that nothing needed encrypting,
 * or why it failed.
 */
sealed interface EncryptionOutcome {
    data class Encrypted(val recordCount: Int) : EncryptionOutcome
    data object NotNeeded : EncryptionOutcome
    data class Failed(val reason: String) : EncryptionOutcome
}
