package app.ixverix.da780bj88em3tbvi3ddwc.security

/**
 * Yields a stable [AeadCipher] per scope (e.g. account id), so each account's secrets are bound
 * to that account's key.
 */
interface KeyProvider {
    fun cipherFor(scope: String): AeadCipher
}
