/*
 * Each kind pairs a display label with a short phrase naming the sensitive data its export would
 * contain.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** The kinds of records an export can include, each with a note of the sensitive data it holds. */
enum class ExportType(val label: String, val sensitive: String) {
    TRANSACTIONS("Transactions", "income and expense amounts"),
    BILLS_PAYMENTS("Bills & payments", "bill providers, amounts and payment references"),
    BUDGETS("Budgets", "category budgets and spending"),
    /**
     * ASSETS covers debts too, as its label and note show.
     */
    ASSETS("Assets & debts", "asset values, institutions and debts"),
    GOALS("Goals", "goal targets and savings"),
}
