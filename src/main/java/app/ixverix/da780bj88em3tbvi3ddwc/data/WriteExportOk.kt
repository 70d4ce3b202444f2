/*
 * Opens the destination for a truncating write, then picks a writer by format: CSV and XLSX render
 * the tables from ExportBuilder, and PDF renders a summary built with the timestamp now.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.net.Uri

/**
 * Write an export to a user-selected document as CSV, XLSX or PDF. Returns false when the
 * destination couldn't be opened.
 */
suspend fun writeExportOk(ctx: Application, uri: Uri, req: ExportRequest, data: WealthData, now: Long): Boolean {
    val out = ctx.contentResolver.openOutputStream(uri, "wt") ?: return false
    out.use { os ->
        when (req.format) {
            // CsvWriter returns the whole file's content to write in one go, while the XLSX and
            // PDF writers stream straight into os.
            ExportFormat.CSV -> os.write(CsvWriter.write(ExportBuilder.tables(data, req)))
            ExportFormat.XLSX -> XlsxWriter.write(ExportBuilder.tables(data, req), os)
            ExportFormat.PDF -> PdfExportRenderer.write(PdfSummaryBuilder.build(data, req, now), os)
        }
        os.flush()
    }
    return true
}
