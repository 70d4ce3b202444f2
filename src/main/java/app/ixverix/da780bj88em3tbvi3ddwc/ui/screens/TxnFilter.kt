/*
 * Transaction list filter choices, each carrying its display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

enum class TxnFilter(val label: String) { ALL("All"), EXPENSES("Expenses"), INCOME("Income") }
