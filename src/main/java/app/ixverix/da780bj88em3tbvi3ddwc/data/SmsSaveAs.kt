package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Direction an auto-saved SMS transaction is recorded as. */
enum class SmsSaveAs(val label: String) {
    EXPENSE("Expense"),
    INCOME("Income"),
    /** Don't save the transaction. */
    SKIP("Don't save"),
}
