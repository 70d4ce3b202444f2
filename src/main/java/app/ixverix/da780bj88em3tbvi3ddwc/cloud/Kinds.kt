/*
 * Names each record kind as a string constant, lists them all, marks which kinds may be shared,
 * and maps each kind to a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** The kinds of record the cloud version can store. */
object Kinds {
    const val BILL = "bill"
    const val PAYMENT = "payment"
    const val TXN = "txn"
    const val HOLDING = "holding"
    const val GOAL = "goal"
    const val CASHFLOW = "cashflow"
    const val DOCUMENT = "document"
    const val RATE = "rate"
    const val CATEGORY = "category"
    const val BUDGET = "budget"
    const val SETTINGS = "settings"

    /**
     * A new constant must be added here too, or it will be left out of this list.
     */
    val all = listOf(
        BILL, PAYMENT, TXN, HOLDING, GOAL, CASHFLOW, DOCUMENT, RATE, CATEGORY, BUDGET, SETTINGS,
    )

    /** Kinds that can be shared. Rates, categories, budgets and settings cannot. */
    val shareable = setOf(BILL, PAYMENT, TXN, HOLDING, GOAL, CASHFLOW, DOCUMENT)

    /**
     * Any unrecognised string, including an empty one, gets the generic label instead of an error.
     */
    fun label(kind: String): String = when (kind) {
        BILL -> "Bill"
        PAYMENT -> "Payment"
        TXN -> "Transaction"
        HOLDING -> "Asset or account"
        GOAL -> "Goal"
        CASHFLOW -> "Cash flow item"
        DOCUMENT -> "Document"
        RATE -> "Exchange rate"
        CATEGORY -> "Category"
        BUDGET -> "Budget"
        SETTINGS -> "Settings"
        else -> "Record"
    }
}
