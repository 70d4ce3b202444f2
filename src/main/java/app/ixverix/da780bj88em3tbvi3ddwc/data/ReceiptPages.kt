package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.graphics.Bitmap

/**
 * The page images of a receipt.
 */
class ReceiptPages(val pages: List<Bitmap>) {
    /** The first page, if any. */
    val preview: Bitmap? get() = pages.firstOrNull()
}
