/*
 * Closed set of reasons a receipt save is refused, so a `when` over it must handle every case.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Why a receipt cannot be saved. */
sealed interface ReceiptSaveProblem {
    data object NoAmount : ReceiptSaveProblem
    data object InactiveBill : ReceiptSaveProblem
    data class CurrencyMismatch(
        val billName: String,
        val billCurrency: CurrencyCode,
    ) : ReceiptSaveProblem
    data object Duplicate : ReceiptSaveProblem
}
