/*
 * Zero-fills files in place before deleting them, one at a time or across a directory tree.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import java.io.File
import java.io.RandomAccessFile

/**
 * Overwrite a file with zeros, then delete it.
 *
 * This is best effort: on flash storage wear levelling means an overwrite does not
 * necessarily land on the same physical cells. Failures while overwriting are ignored
 * and the file is deleted anyway.
 */
object SecureDelete {

    fun file(f: File): Boolean {
        if (!f.exists()) return true
        runCatching {
            val length = f.length()
            // Mode rws makes each write reach storage synchronously.
            RandomAccessFile(f, "rws").use { raf ->
                val buf = ByteArray(8192)
                raf.seek(0)
                var remaining = length
                while (remaining > 0) {
                    // Writes in 8 KB chunks, so a 20000-byte file takes 8192, 8192 and 3616 bytes.
                    val n = minOf(remaining, buf.size.toLong()).toInt()
                    raf.write(buf, 0, n)
                    remaining -= n
                }
            }
        }
        // The result shows only whether the delete worked, not whether zeroing succeeded.
        return f.delete()
    }

    /** Recursively wipe-and-delete a directory tree. */
    fun tree(dir: File) {
        if (!dir.exists()) return
        // Bottom-up order empties each directory before it is deleted, and the results of
        // directory deletes are ignored.
        dir.walkBottomUp().forEach { f -> if (f.isFile) file(f) else f.delete() }
    }
}
