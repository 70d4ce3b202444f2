/*
 * The legacy local password check: an old account record stores a base64 salt and the base64
 * PBKDF2-HMAC-SHA256 hash of its password, derived as PIN hashes are.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.security.PinHasher
import java.security.MessageDigest

object PasswordHasher {
    /** Constant-time check of [password] against the stored [salt] and [hash]. */
    fun matches(password: String, salt: String, hash: String): Boolean {
        val derived = PinHasher.derive(password, B64.decode(salt), "PBKDF2WithHmacSHA256", PinHasher.ITERATIONS)
        return MessageDigest.isEqual(derived.toByteArray(), hash.toByteArray())
    }
}
