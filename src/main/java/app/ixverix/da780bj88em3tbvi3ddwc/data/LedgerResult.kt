package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Result of a ledger operation: the new state plus human-facing feedback lines. */
data class LedgerResult(
    val data: WealthData,
    val action: String,
    val detail: String,
    val settled: Boolean = false,
)
