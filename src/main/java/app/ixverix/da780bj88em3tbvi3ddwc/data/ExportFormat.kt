/*
 * Each format pairs a display label with a dot-less file extension and its MIME type.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** The shape an export is written in. */
enum class ExportFormat(val label: String, val ext: String, val mime: String) {
    CSV("CSV", "csv", "text/csv"),
    XLSX("Excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    PDF("PDF summary", "pdf", "application/pdf"),
}
