/*
 * Contract for reading a file's text, which may throw CryptoException or IOException, and writing
 * text back.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import java.io.File
import java.io.IOException

interface TextCodec {
    val ext: String

    @Throws(CryptoException::class, IOException::class)
    fun read(file: File): String
    fun write(file: File, text: String)
}
