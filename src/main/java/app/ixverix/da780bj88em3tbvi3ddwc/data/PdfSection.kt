/*
 * One titled block of label/value rows, with an optional muted note.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

data class PdfSection(val title: String, val lines: List<PdfLine>, val note: String? = null)
