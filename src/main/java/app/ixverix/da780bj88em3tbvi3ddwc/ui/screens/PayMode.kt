/*
 * Payment choice, full or partial, each with its display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

internal enum class PayMode(val label: String) {
    FULL("Paid in full"),
    PARTIAL("Partial"),
}
