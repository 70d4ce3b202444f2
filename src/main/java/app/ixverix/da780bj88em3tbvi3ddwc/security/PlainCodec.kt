/*
 * Unencrypted TextCodec for .json files that reads the whole file as text and writes through
 * SafeFile.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import app.ixverix.da780bj88em3tbvi3ddwc.data.SafeFile
import java.io.File

object PlainCodec : TextCodec {
    override val ext = ".json"
    override fun read(file: File): String = file.readText()
    override fun write(file: File, text: String) = SafeFile.write(file, text)
}
