/*
 * Either a drafted receipt or a failure message from AI reading.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Outcome of reading a receipt with AI. */
sealed interface AIReadResult {
    data class Ok(val draft: ReceiptDraft) : AIReadResult
    data class Failed(val message: String) : AIReadResult
}
