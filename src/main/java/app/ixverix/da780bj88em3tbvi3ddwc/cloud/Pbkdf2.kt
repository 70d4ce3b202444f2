/*
 * Derives key bytes from a password and salt by filling the output 32 bytes at a time from
 * numbered HMAC-SHA256 blocks. Each block is the XOR of an iterated HMAC chain. One Mac is
 * initialized once and reused throughout, because doFinal resets it while keeping the key.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * PBKDF2-HMAC-SHA256 (RFC 8018 §5.2), written directly against [Mac].
 *
 * Cost is linear in [iterations].
 */
internal object Pbkdf2 {
    fun derive(password: ByteArray, salt: ByteArray, iterations: Int, length: Int = 32): ByteArray {
        require(iterations >= 1 && length > 0)
        val mac = Mac.getInstance("HmacSHA256")
        // HMAC keys must be non-empty; an empty password uses a block of
        // zero bytes, which HMAC's zero padding makes equal to the empty key.
        val key = if (password.isEmpty()) ByteArray(1) else password
        val spec = SecretKeySpec(key, "HmacSHA256")
        // Sixty-four zero bytes is the HMAC-SHA256 block length, so this key pads identically to
        // an empty one.
        mac.init(if (password.isEmpty()) SecretKeySpec(ByteArray(64), "HmacSHA256") else spec)
        val out = ByteArray(length)
        var offset = 0
        var block = 1
        while (offset < length) {
            // U1 = HMAC(P, S || INT(block))
            mac.update(salt)
            // The block index is written as a big-endian 32-bit integer, starting at 1.
            mac.update(ByteArray(4).also {
                it[0] = (block ushr 24).toByte(); it[1] = (block ushr 16).toByte()
                it[2] = (block ushr 8).toByte(); it[3] = block.toByte()
            })
            var u = mac.doFinal()
            val t = u.copyOf()
            // Uc = HMAC(P, U{c-1}); T = T xor each Uc.
            for (c in 1 until iterations) {
                u = mac.doFinal(u)
                for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
            }
            // The last block may be cut short: for length 40, 32 bytes come from block 1 and 8
            // from block 2.
            val take = minOf(t.size, length - offset)
            t.copyInto(out, offset, 0, take)
            offset += take
            block++
        }
        return out
    }
}
