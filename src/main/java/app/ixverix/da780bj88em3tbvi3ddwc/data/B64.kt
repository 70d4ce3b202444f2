/*
 * Encodes and decodes standard Base64 with = padding. Encoding emits four characters per three
 * input bytes, and decoding feeds six-bit values into a bit buffer.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.io.ByteArrayOutputStream

/** Minimal dependency-free Base64. */
object B64 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    /**
     * Maps each ASCII code to its six-bit value, with -1 for characters outside the alphabet.
     */
    private val decodeTable = IntArray(128) { -1 }.also { t -> ALPHABET.forEachIndexed { i, c -> t[c.code] = i } }

    fun encode(bytes: ByteArray): String = buildString {
        var i = 0
        while (i < bytes.size) {
            val b0 = bytes[i].toInt() and 0xff
            // -1 marks a missing byte in the final group, which produces = padding instead of an
            // alphabet character.
            val b1 = if (i + 1 < bytes.size) bytes[i + 1].toInt() and 0xff else -1
            val b2 = if (i + 2 < bytes.size) bytes[i + 2].toInt() and 0xff else -1
            append(ALPHABET[b0 shr 2])
            append(ALPHABET[((b0 and 0x3) shl 4) or (if (b1 >= 0) b1 shr 4 else 0)])
            append(if (b1 >= 0) ALPHABET[((b1 and 0xf) shl 2) or (if (b2 >= 0) b2 shr 6 else 0)] else '=')
            append(if (b2 >= 0) ALPHABET[b2 and 0x3f] else '=')
            i += 3
        }
    }

    fun decode(text: String): ByteArray {
        // Whitespace and trailing padding are removed, so decoding relies only on the count of
        // real characters.
        val clean = text.filterNot(Char::isWhitespace).trimEnd('=')
        val out = ByteArrayOutputStream(clean.length * 3 / 4)
        var buffer = 0; var bits = 0
        for (c in clean) {
            val v = if (c.code < 128) decodeTable[c.code] else -1
            // Characters that are non-ASCII or outside the alphabet throw
            // IllegalArgumentException.
            require(v >= 0) { "Invalid Base64 character" }
            buffer = (buffer shl 6) or v; bits += 6
            // A byte is written once eight bits are buffered, and leftover bits are discarded. For
            // example, "TQ" yields 12 bits, which gives one byte 0x4D and four ignored bits.
            if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xff) }
        }
        return out.toByteArray()
    }
}
