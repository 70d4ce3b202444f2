package app.ixverix.da780bj88em3tbvi3ddwc.security

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM with a random 96-bit IV. Wire format: `IV(12) || ciphertext || tag(16)`.
 *
 * GCM is an AEAD construction: the 16-byte authentication tag is appended to the ciphertext by
 * the Cipher, and IV, ciphertext and tag are all authenticated. A single flipped bit in any of
 * them makes [decrypt] throw.
 *
 * IV reuse with the same key is catastrophic for GCM, so [encrypt] draws a fresh random IV on
 * every call.
 */
class AesGcmCipher(
    private val key: SecretKey,
    private val random: SecureRandom = SecureRandom(),
) : AeadCipher {

    constructor(raw: ByteArray) : this(SecretKeySpec(raw, "AES"))

    override fun encrypt(plain: ByteArray, aad: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad)
        val out = cipher.doFinal(plain)
        return iv + out
    }

    override fun decrypt(blob: ByteArray, aad: ByteArray): ByteArray {
        if (blob.size < IV_BYTES + TAG_BITS / 8) throw CryptoException("Sealed data is too short")
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
            cipher.updateAAD(aad)
            cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
        } catch (e: Exception) {
            // AEADBadTagException for tampering, but a wrong-size key or a truncated blob can
            // also surface as other exceptions. Normalize to one type callers can catch.
            throw CryptoException("Sealed data could not be opened", e)
        }
    }

    companion object {
        const val IV_BYTES = 12

        /** Authentication tag length in bits. */
        const val TAG_BITS = 128

        /** A fresh 256-bit key. */
        fun newKey(random: SecureRandom = SecureRandom()): ByteArray =
            ByteArray(32).also(random::nextBytes)
    }
}
