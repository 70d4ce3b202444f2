package app.ixverix.da780bj88em3tbvi3ddwc.security

/**
 * Authenticated symmetric encryption, e.g. [AesGcmCipher] (software AES-256-GCM).
 */
interface AeadCipher {
    /** Seals [plain]; output layout is implementation-defined but self-describing for [decrypt]. */
    fun encrypt(plain: ByteArray, aad: ByteArray): ByteArray

    /** Opens a blob produced by [encrypt]. Throws [CryptoException] on auth failure. */
    fun decrypt(blob: ByteArray, aad: ByteArray): ByteArray
}
