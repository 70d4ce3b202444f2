/*
 * TextCodec that stores UTF-8 text as sealed .enc files, binding every file to the purpose and
 * account given at construction.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import app.ixverix.da780bj88em3tbvi3ddwc.data.SafeFile
import java.io.File

class SealedCodec(
    private val cipher: AeadCipher,
    purpose: String,
    accountID: String,
) : TextCodec {
    override val ext = ".enc"
    /**
     * Computed once, so a file sealed under another purpose or account fails to open here.
     */
    private val aad = Sealed.aad(purpose, accountID)
    override fun read(file: File): String = String(Sealed.open(cipher, file.readBytes(), aad), Charsets.UTF_8)
    override fun write(file: File, text: String) = SafeFile.writeBytes(file, Sealed.seal(cipher, text.toByteArray(Charsets.UTF_8), aad))

    // Raw byte access for binary blobs.
    fun openBytes(bytes: ByteArray): ByteArray = Sealed.open(cipher, bytes, aad)
    fun sealBytes(bytes: ByteArray): ByteArray = Sealed.seal(cipher, bytes, aad)
}
