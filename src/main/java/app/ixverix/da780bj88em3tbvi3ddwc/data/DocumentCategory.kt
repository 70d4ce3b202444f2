/*
 * Document kinds, each with a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class DocumentCategory(val label: String) {
    TITLE_DEED("Title deed"), INSURANCE("Insurance policy"), STATEMENT("Financial statement"),
    CONTRACT("Contract"), RECEIPT("Receipt"), OTHER("Other")
}
