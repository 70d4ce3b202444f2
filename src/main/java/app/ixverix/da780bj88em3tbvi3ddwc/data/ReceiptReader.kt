/*
 * The on-device receipt reader: render turns an image or PDF file into page bitmaps
 * (BitmapFactory, PdfRenderer), and recognize reads their text with ML Kit's on-device text
 * recognition, one page after another. Nothing leaves the phone.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

object ReceiptReader {
    /** PDF points are 1/72 inch; 2x gives about 144 dpi, enough for receipt print. */
    private const val PDF_SCALE = 2

    /** The file's pages as bitmaps; none when it can't be decoded (damaged or password-protected). */
    fun render(ctx: Context, bytes: ByteArray, mime: String): ReceiptPages {
        if (mime != "application/pdf") {
            return ReceiptPages(listOfNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)))
        }
        // PdfRenderer needs a seekable file descriptor, so the bytes go through a cache file.
        val tmp = File.createTempFile("receipt", ".pdf", ctx.cacheDir)
        return try {
            tmp.writeBytes(bytes)
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { r ->
                    ReceiptPages((0 until r.pageCount).map { i ->
                        r.openPage(i).use { p ->
                            Bitmap.createBitmap(p.width * PDF_SCALE, p.height * PDF_SCALE, Bitmap.Config.ARGB_8888).also {
                                it.eraseColor(Color.WHITE)
                                p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                    })
                }
            }
        } catch (e: Exception) {
            ReceiptPages(emptyList())
        } finally {
            tmp.delete()
        }
    }

    /** The recognized text of every page, pages joined by a line break. Blocks: call off the main thread. */
    fun recognize(pages: ReceiptPages): String =
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).use { recognizer ->
            pages.pages.joinToString("\n") { Tasks.await(recognizer.process(InputImage.fromBitmap(it, 0))).text }
        }
}
