/*
 * Holds one account's whole saved state as a single serializable record, with settings and one
 * list per kind of record plus a sharing map; every collection defaults to empty.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.Serializable

@Serializable
data class WealthData(
    val accountID: String,
    val schemaVersion: Int = 1,
    val settings: AppSettings = AppSettings(),
    val bills: List<Bill> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val holdings: List<Holding> = emptyList(),
    val goals: List<Goal> = emptyList(),
    val cashFlow: List<CashFlowItem> = emptyList(),
    val documents: List<VaultDocument> = emptyList(),
    val rates: List<ExchangeRate> = emptyList(),
    val snapshots: List<NetWorthSnapshot> = emptyList(),
    val audit: List<AuditEntry> = emptyList(),
    val transactions: List<Transaction> = emptyList(),
    val customCategories: List<BudgetCategory> = emptyList(),
    val budgets: List<CategoryBudget> = emptyList(),
    val sharing: Map<String, ShareInfo> = emptyMap(),
) {
    /**
     * Counts only user-entered records; rates, snapshots, audit entries and sharing entries are
     * left out.
     */
    val recordCount: Int get() =
        bills.size + payments.size + holdings.size + goals.size + cashFlow.size + documents.size +
        transactions.size + customCategories.size + budgets.size

    companion object {
        const val DEFAULT_TIME_ZONE: String = "Africa/Nairobi"

        /**
         * Starts a new account at schema version 3, not the constructor's default of 1, and sets
         * the default time zone.
         */
        fun fresh(accountID: String): WealthData = WealthData(
            accountID = accountID,
            schemaVersion = 3,
            settings = AppSettings(timeZone = DEFAULT_TIME_ZONE),
        )
    }
}
