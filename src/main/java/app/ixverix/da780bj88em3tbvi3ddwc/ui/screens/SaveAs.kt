/*
 * Choice of how an entry is saved: plain expense or bill payment.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

internal enum class SaveAs(val label: String) {
    EXPENSE("Expense"),
    PAYMENT("Bill payment"),
}
