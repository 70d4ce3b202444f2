/*
 * Holds an imported receipt's bytes, sniffed type, hash, page images and draft until it is saved.
 * withDraft replaces only the draft and keeps the same id.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.graphics.Bitmap

/**
 * An imported-but-not-yet-saved receipt.
 */
class ReceiptImport(
    val bytes: ByteArray,
    val fileName: String,
    val mime: String,
    val ext: String,
    val sha256: String,
    val pages: ReceiptPages,
    val draft: ReceiptDraft,
    /** The vault document this file duplicates, if any. */
    val duplicateOf: VaultDocument?,
    val billID: String?,
    val id: String = newId(),
) {
    /**
     * Delegates to the first page image.
     */
    val preview: Bitmap? get() = pages.preview

    fun withDraft(d: ReceiptDraft) = ReceiptImport(
        bytes, fileName, mime, ext, sha256, pages, d, duplicateOf, billID, id,
    )
}
