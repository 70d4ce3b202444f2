/*
 * Vets receipt bytes before import and counts receipts per month, with no Android dependencies.
 * check runs its tests in a fixed order: emptiness, size limit, type sniffed from the leading
 * bytes, then a SHA-256 match against existing documents. It returns the first result that
 * applies, or Ok with the sniffed type, extension and hash.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.security.MessageDigest
import java.time.YearMonth

/**
 * Pure receipt checks with no Android dependencies.
 */
object ReceiptFiles {

    /** Receipts allowed per calendar month. */
    const val FREE_MONTHLY_RECEIPTS = 20

    /** Largest file that [check] accepts. */
    const val MAX_BYTES = 15L * 1024 * 1024

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Derive the type and storage extension from the file's actual bytes.
     * Returns null for anything that is not a PDF, JPEG or PNG.
     */
    fun sniff(bytes: ByteArray): Pair<String, String>? {
        // True when the file is at least as long as the pattern and every leading byte matches it.
        // Each byte is masked to 0..255 because Kotlin bytes are signed.
        fun starts(vararg magic: Int): Boolean =
            bytes.size >= magic.size && magic.indices.all { (bytes[it].toInt() and 0xFF) == magic[it] }
        return when {
            starts(0x25, 0x50, 0x44, 0x46) -> "application/pdf" to "pdf"
            starts(0xFF, 0xD8, 0xFF) -> "image/jpeg" to "jpg"
            starts(0x89, 0x50, 0x4E, 0x47) -> "image/png" to "png"
            else -> null
        }
    }

    /**
     * Vet a file: empty, too large, unsupported, a duplicate of one of
     * [documents] by hash, or ok.
     */
    fun check(bytes: ByteArray?, documents: List<VaultDocument>): FileCheck {
        if (bytes == null || bytes.isEmpty()) return FileCheck.Empty
        if (bytes.size > MAX_BYTES) return FileCheck.TooLarge
        // The type comes from the content rather than the file name.
        val (mime, ext) = sniff(bytes) ?: return FileCheck.Unsupported
        val hash = sha256(bytes)
        // Returns the first matching document, still carrying the sniffed type and hash.
        documents.firstOrNull { it.sha256 == hash }?.let {
            return FileCheck.Duplicate(it, mime, ext, hash)
        }
        return FileCheck.Ok(mime, ext, hash)
    }

    /** Counts how many receipts were added in the calendar month containing [now]. */
    fun receiptsThisMonth(documents: List<VaultDocument>, now: Long): Int {
        // Both timestamps go through DateUtil, so month borders follow its conversion.
        val month = YearMonth.from(DateUtil.toLocalDate(now))
        return documents.count { d ->
            d.category == DocumentCategory.RECEIPT &&
                YearMonth.from(DateUtil.toLocalDate(d.addedAt)) == month
        }
    }
}
