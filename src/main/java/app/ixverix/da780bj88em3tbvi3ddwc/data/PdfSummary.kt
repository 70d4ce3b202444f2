/*
 * Report header strings plus ordered sections, drawn in order by PdfExportRenderer.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

data class PdfSummary(
    val title: String,
    val range: String,
    val created: String,
    val sections: List<PdfSection>
)
