/*
 * One label/value row of a PdfSection.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

data class PdfLine(val label: String, val value: String)
