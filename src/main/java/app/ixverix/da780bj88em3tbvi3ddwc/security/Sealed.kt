/*
 * Frames AEAD output for files on disk and builds the associated data that binds it. seal and open
 * must be given the same cipher and aad. open rejects bytes without the magic before any
 * decryption, and tag gives a short one-way identifier.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import java.security.MessageDigest

/**
 * Wire format for one encrypted file (.enc):
 *
 *   magic(4) "WOS1" | output of the AEAD cipher
 *
 * seal() prepends the magic and open() checks and strips it. The AEAD tag
 * authenticates the payload, so any byte flipped on disk fails decryption
 * instead of returning silently-corrupted data.
 *
 * AAD binds the ciphertext to (purpose, accountID), so a file moved to a
 * different purpose or account fails decryption instead of decrypting cleanly
 * into the wrong place.
 */
object Sealed {
    private val MAGIC = "WOS1".toByteArray(Charsets.US_ASCII)

    /**
     * For example, purpose notes and account a1 give the UTF-8 bytes of wealthos|notes|a1.
     */
    fun aad(purpose: String, accountID: String): ByteArray =
        "wealthos|$purpose|$accountID".toByteArray(Charsets.UTF_8)

    /**
     * At least one byte must follow the magic, so a four-byte file holding only the magic is not
     * sealed.
     */
    fun isSealed(bytes: ByteArray): Boolean =
        bytes.size > MAGIC.size && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    fun seal(cipher: AeadCipher, plain: ByteArray, aad: ByteArray): ByteArray =
        MAGIC + cipher.encrypt(plain, aad)

    fun open(cipher: AeadCipher, bytes: ByteArray, aad: ByteArray): ByteArray {
        if (!isSealed(bytes)) throw CryptoException("Not a PesaOS sealed file")
        return cipher.decrypt(bytes.copyOfRange(MAGIC.size, bytes.size), aad)
    }

    /** Non-reversible tag: hex of the first 12 bytes of the SHA-256 of [id]. */
    fun tag(id: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        // Twelve digest bytes give a 24-character lowercase hex string.
        return d.take(12).joinToString("") { "%02x".format(it) }
    }
}
