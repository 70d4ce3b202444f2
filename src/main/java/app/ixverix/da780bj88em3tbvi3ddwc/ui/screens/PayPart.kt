/*
 * Same two choices as PayMode, in a separate type with identical labels.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

internal enum class PayPart(val label: String) {
    FULL("Paid in full"),
    PARTIAL("Partial"),
}
