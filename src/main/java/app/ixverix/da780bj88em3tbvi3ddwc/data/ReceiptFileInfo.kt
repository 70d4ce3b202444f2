/*
 * Describes a stored receipt file by name, type, size and hash.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

data class ReceiptFileInfo(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
)
