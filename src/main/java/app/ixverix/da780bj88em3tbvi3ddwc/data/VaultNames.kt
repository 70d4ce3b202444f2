/*
 * Accepts names of 1 to 100 characters that start with a letter or digit, use only letters,
 * digits, `.`, `_` or `-`, and contain no `..`.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * File-name check for the vault: only simple ASCII names without `..` pass.
 */
object VaultNames {
    private val ok = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,99}")

    fun valid(stored: String): Boolean =
        ok.matches(stored) && !stored.contains("..")
}
