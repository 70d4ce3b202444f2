/*
 * Converts bytes to and from standard Base64 text.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.security.CryptoException
import kotlin.io.encoding.Base64

internal object B64 {
    fun enc(b: ByteArray): String = Base64.encode(b)
    fun dec(s: String): ByteArray = try {
        Base64.decode(s)
    } catch (e: IllegalArgumentException) {
        // Malformed input surfaces as CryptoException, keeping the decoder's error as cause.
        throw CryptoException("Bad encoding", e)
    }
}
