/*
 * Renders a PdfSummary as A4 PDF pages and writes the result to an OutputStream. write tracks the
 * open page, a page counter and a vertical cursor y. Each block first calls ensure with its
 * height, which starts a new page when the block would cross the bottom margin. Each block's text
 * is drawn at y plus a baseline offset, and then y advances. fit shortens labels, values and notes
 * so they stay within their column widths.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.IOException
import java.io.OutputStream

/**
 * Writes a [PdfSummary] to an OutputStream using the platform PdfDocument —
 * fully local. A4 portrait, handles multiple pages.
 */
object PdfExportRenderer {
    private const val W = 595 // A4 width pt
    private const val H = 842 // A4 height pt
    /**
     * Margin in points, used for the left and right edges and as the starting cursor on each page.
     */
    private const val M = 48f

    @Throws(IOException::class)
    fun write(summary: PdfSummary, out: OutputStream) {
        val doc = PdfDocument()

        val ink = Color.rgb(17, 38, 62)
        val teal = Color.rgb(22, 168, 138)
        val mute = Color.rgb(91, 107, 125)

        val paintTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; textSize = 22f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val paintHead = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; textSize = 13f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; textSize = 11f
        }
        val paintRight = Paint(paintText).apply { textAlign = Paint.Align.RIGHT }
        val paintMuted = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mute; textSize = 9.5f
        }
        val paintLine = Paint().apply { color = teal; strokeWidth = 2f }
        val paintHair = Paint().apply { color = Color.rgb(221, 227, 234); strokeWidth = 0.6f }

        var pageNum = 0
        var page: PdfDocument.Page? = null
        var y = 0f

        // Finishes any open page and resets y to the top margin. It also stamps a footer with the
        // 1-based page number 24 pt above the bottom edge.
        fun newPage() {
            page?.let { doc.finishPage(it) }
            pageNum += 1
            val info = PdfDocument.PageInfo.Builder(W, H, pageNum).create()
            page = doc.startPage(info)
            y = M
            page!!.canvas.drawText("PesaOS \u00b7 page $pageNum", M, H - 24f, paintMuted)
        }

        fun ensure(needed: Float) {
            // Breaks once the block would end below H - 48 (794). For example, y = 780 with needed
            // 18 gives 798, so a new page starts.
            if (page == null || y + needed > H - 48f) newPage()
        }

        // Title block
        newPage()
        y += 10f
        page!!.canvas.drawText(summary.title, M, y + 12f, paintTitle)
        y += 26f
        page!!.canvas.drawText(summary.range, M, y + 8f, paintText)
        y += 16f
        page!!.canvas.drawText(summary.created, M, y + 8f, paintMuted)
        y += 14f
        page!!.canvas.drawLine(M, y, W - M, y, paintLine)
        y += 18f

        for (sec in summary.sections) {
            ensure(40f)
            page!!.canvas.drawText(sec.title, M, y + 10f, paintHead)
            y += 22f
            for (ln in sec.lines) {
                ensure(18f)
                val c = page!!.canvas
                c.drawText(fit(ln.label, paintText, 260f), M, y + 9f, paintText)
                // paintRight anchors the value's right edge at W - M, so longer values grow
                // leftward.
                c.drawText(fit(ln.value, paintRight, 250f), W - M, y + 9f, paintRight)
                y += 14f
                c.drawLine(M, y, W - M, y, paintHair)
                y += 4f
            }
            sec.note?.let {
                ensure(16f)
                page!!.canvas.drawText(fit(it, paintMuted, W - 2 * M), M, y + 9f, paintMuted)
                y += 14f
            }
            y += 12f
        }

        ensure(30f)
        page!!.canvas.drawText(
            fit("Amounts are what you recorded in PesaOS. Conversions use the dated rates you saved.",
                paintMuted, W - 2 * M),
            M, y + 9f, paintMuted
        )

        // Only the last page is still open here, because earlier pages were finished inside
        // newPage.
        page?.let { doc.finishPage(it) }
        // close runs even when writeTo throws, so the document is always released.
        try { doc.writeTo(out) } finally { doc.close() }
    }

    /** Truncate with ellipsis so text never overflows its column. */
    private fun fit(s: String, paint: Paint, maxW: Float): String {
        if (paint.measureText(s) <= maxW) return s
        var t = s
        // Drops one character at a time until the text plus an ellipsis fits. If nothing fits,
        // only the ellipsis is returned.
        while (t.isNotEmpty() && paint.measureText(t + "\u2026") > maxW) t = t.dropLast(1)
        return t + "\u2026"
    }
}
