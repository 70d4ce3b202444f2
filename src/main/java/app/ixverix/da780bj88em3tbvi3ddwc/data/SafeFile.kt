/*
 * Writes files by filling a synced temporary sibling and renaming it onto the target. Backups go
 * through the same path and are verified byte for byte.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Atomic file writes. Write to a sibling `.tmp`, then rename over the target, so a crash mid-write
 * doesn't leave a half-written file. If the rename fails, the temp file is copied over the target.
 */
object SafeFile {

    fun write(file: File, text: String) = writeBytes(file, text.toByteArray(Charsets.UTF_8))

    fun writeBytes(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // The temp file sits in the target's directory so the rename stays on one filesystem; any
        // existing .tmp is truncated.
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            out.flush()
            // Forces the bytes to storage before the rename makes them visible.
            out.fd.sync()
        }
        if (!tmp.renameTo(file)) {
            // The copy path writes the target directly rather than swapping it in one step.
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Byte-copies [source] to [backup] and verifies the copy. False when [source] doesn't exist
     * or the written backup doesn't match.
     */
    @Throws(IOException::class)
    fun backup(source: File, backup: File): Boolean {
        if (!source.exists()) return false
        val bytes = source.readBytes()
        writeBytes(backup, bytes)
        // Rereads the backup from disk, so a short or altered write returns false.
        return backup.readBytes().contentEquals(bytes)
    }
}
