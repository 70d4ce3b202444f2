package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.security.TextCodec
import java.io.File

/** Codec used when secure storage can't be set up; every read and write fails. */
object UnavailableCodec : TextCodec {
    override val ext: String = ".enc"
    override fun write(file: File, text: String): Nothing {
        error("Secure storage unavailable")
    }

    override fun read(file: File): String = error("Secure storage unavailable")
}
