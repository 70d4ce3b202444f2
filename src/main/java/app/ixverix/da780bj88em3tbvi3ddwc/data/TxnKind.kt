/*
 * The two transaction directions, income and expense, each with a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

// MARK: - Enums

enum class TxnKind(val label: String) {
    INCOME("Income"), EXPENSE("Expense");
}
