/*
 * Defines the two cash-flow directions, each with a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class CashFlowDirection(val label: String) { INCOME("Income"), EXPENSE("Expense") }
