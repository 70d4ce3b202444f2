/*
 * Checks Sealed with an AesGcmCipher: a sealed blob is recognised as sealed and opens with the
 * same key and AAD. Another key, another AAD or one changed byte must make open throw
 * CryptoException. It also checks Pbkdf2.derive against a fixed expected output and against the
 * JDK's own PBKDF2WithHmacSHA256.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.Pbkdf2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SealTest {
    @Test
    fun sealedOpensWithItsKeyOnly() {
        val cipher = AesGcmCipher(AesGcmCipher.newKey())
        val aad = Sealed.aad("data", "acct-1")
        val sealed = Sealed.seal(cipher, "hello".toByteArray(), aad)
        assertTrue(Sealed.isSealed(sealed))
        assertEquals("hello", String(Sealed.open(cipher, sealed, aad)))
        assertThrows { Sealed.open(AesGcmCipher(AesGcmCipher.newKey()), sealed, aad) }
        assertThrows { Sealed.open(cipher, sealed, Sealed.aad("data", "acct-2")) }
        // Only the last byte of a copy is changed, and open must still refuse it.
        val tampered = sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows { Sealed.open(cipher, tampered, aad) }
    }

    @Test
    fun pbkdf2MatchesRfcVectors() {
        // RFC 7914 §11 PBKDF2-HMAC-SHA256 vector ("passwd", "salt", c = 1, dkLen = 64), first 32 bytes.
        val expected = "55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc"
        val out = Pbkdf2.derive("passwd".toByteArray(), "salt".toByteArray(), 1, 64)
        // Only the first 32 of the 64 bytes are compared, as lowercase hex.
        assertEquals(expected, out.copyOf(32).joinToString("") { "%02x".format(it) })
        val jdk = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(javax.crypto.spec.PBEKeySpec("pw".toCharArray(), "s".toByteArray(), 1000, 320)).encoded
        assertArrayEquals(jdk, Pbkdf2.derive("pw".toByteArray(), "s".toByteArray(), 1000, 40))
    }

    private fun assertThrows(block: () -> Unit) {
        // Only CryptoException counts as a pass. Any other exception escapes and fails the test.
        try { block() } catch (e: CryptoException) { return }
        throw AssertionError("expected CryptoException")
    }
}
