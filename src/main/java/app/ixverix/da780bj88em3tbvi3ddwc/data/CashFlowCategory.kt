/*
 * Lists the fixed income and expense categories, each with a display label and the direction it
 * belongs to; categories() returns the ones for a single direction in declaration order.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class CashFlowCategory(val label: String, val direction: CashFlowDirection) {
    SALARY("Salary", CashFlowDirection.INCOME),
    RENTAL("Rental income", CashFlowDirection.INCOME),
    DIVIDENDS("Dividends & interest", CashFlowDirection.INCOME),
    BUSINESS("Business income", CashFlowDirection.INCOME),
    OTHER_INCOME("Other income", CashFlowDirection.INCOME),
    GROCERIES("Groceries", CashFlowDirection.EXPENSE),
    TRANSPORT("Transport & fuel", CashFlowDirection.EXPENSE),
    HOUSEHOLD("Household & staff", CashFlowDirection.EXPENSE),
    DINING("Dining out", CashFlowDirection.EXPENSE),
    HEALTH("Health", CashFlowDirection.EXPENSE),
    PERSONAL("Personal", CashFlowDirection.EXPENSE),
    GIVING("Giving & family support", CashFlowDirection.EXPENSE),
    OTHER_EXPENSE("Other expense", CashFlowDirection.EXPENSE);

    companion object {
        /**
         * Filtering entries keeps declaration order, so INCOME gives SALARY through OTHER_INCOME
         * and EXPENSE gives GROCERIES through OTHER_EXPENSE.
         */
        fun categories(direction: CashFlowDirection): List<CashFlowCategory> =
            entries.filter { it.direction == direction }
    }
}
