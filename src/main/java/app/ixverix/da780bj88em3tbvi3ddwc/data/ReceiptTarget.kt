/*
 * The receipt is saved either as an expense under one category or as a payment toward one bill,
 * which may be partial.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** What a receipt is being saved against. */
sealed interface ReceiptTarget {
    data class Expense(val categoryID: String) : ReceiptTarget

    data class BillPayment(val billID: String, val partial: Boolean) : ReceiptTarget
}
