/*
 * Holds the non-visual helpers behind the bill detail and payment screens. Small read and write
 * wrappers give every field access to the Compose `MutableState` holders (mode, amount text,
 * amount in cents, reference, note, memo) a single entry point. `confirmPayment` reads those
 * holders to record a payment in `WealthStore`. `onModeSelected` keeps the amount field in step
 * with the chosen `PayMode`. The restart functions call the detail, history, header, action bar
 * and payment sheet composables again with their arguments and an updated changed mask.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

private fun readMode(state: androidx.compose.runtime.MutableState<PayMode>): PayMode = state.value

private fun readAmountText(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readAmountCents(state: androidx.compose.runtime.MutableState<Long>): Long = state.value

private fun writeAmountCents(state: androidx.compose.runtime.MutableState<Long>, value: Long) {
    state.value = value
}

private fun readReference(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readNote(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readMemo(state: androidx.compose.runtime.MutableState<String>): String = state.value

/**
 * A null `amount` returns at once, so nothing is recorded, no haptic fires and the sheet stays
 * open. The order that follows matters: the store records first, its result `settled` drives the
 * toast, and `onDismiss` runs last. Both the parsed `BigDecimal` and the separately kept cent
 * count are passed. Memo and note are trimmed, but the reference goes through as typed. The
 * partial flag is true only when the mode is `PayMode.PARTIAL`, so `FULL` and any other mode both
 * record as non-partial.
 */
private fun confirmPayment(
    amount: java.math.BigDecimal?,
    store: WealthStore,
    bill: Bill,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    onDismiss: () -> Unit,
    amountCents: androidx.compose.runtime.MutableState<Long>,
    referenceText: androidx.compose.runtime.MutableState<String>,
    memoText: androidx.compose.runtime.MutableState<String>,
    mode: androidx.compose.runtime.MutableState<PayMode>,
    noteText: androidx.compose.runtime.MutableState<String>,
) {
    if (amount == null) return
    val settled = store.recordPayment(
        bill.id,
        amount,
        readAmountCents(amountCents),
        readReference(referenceText),
        readMemo(memoText).trim(),
        readMode(mode) == PayMode.PARTIAL,
        readNote(noteText).trim(),
    )
    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    toastAfterPayment(store, bill.id, settled)
    onDismiss()
}

/**
 * The mode is written before the amount text. For example, choosing `FULL` on a bill with a
 * remaining cycle balance fills the field with `Fmt.editAmount` of that balance. Choosing any
 * other mode leaves an empty string for the user to type into.
 */
private fun onModeSelected(
    bill: Bill,
    mode: androidx.compose.runtime.MutableState<PayMode>,
    amountText: androidx.compose.runtime.MutableState<String>,
    it: PayMode,
) {
    setPayMode(mode, it)
    // Full payment prefills the remaining amount; any other mode clears the field
    writeAmountText(amountText, if (it == PayMode.FULL) Fmt.editAmount(bill.remainingThisCycle) else "")
}

private fun setDetailMode(state: androidx.compose.runtime.MutableState<PayMode>, value: PayMode) {
    state.value = value
}

private fun setPayMode(state: androidx.compose.runtime.MutableState<PayMode>, value: PayMode) {
    state.value = value
}

private fun writeAmountText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun writeReference(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun writeNote(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun writeMemo(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

// Recomposition restart entries: re-invoke the composable with its updated changed flags.
private fun restartActionBar(
    bill: Bill,
    onMarkPaid: () -> Unit,
    onTransactions: () -> Unit,
    onDelete: (Int) -> Unit,
    onAddTransaction: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // `changed or 1` sets the lowest bit of the changed mask before `updateChangedFlags` adjusts
    // it. Lambdas and the bill pass through unchanged, so the call runs again with the same inputs
    // it had before.
    ActionBar(bill, onMarkPaid, onTransactions, onDelete, onAddTransaction, composer, updateChangedFlags(changed or 1))
}

private fun restartBillDetailScreen(billRawValue: String, changed: Int, composer: Composer, force: Int) {
    BillDetailScreen(billRawValue, composer, updateChangedFlags(changed or 1))
}

private fun restartBillDetailScreenAlt(billRawValue: String, changed: Int, composer: Composer, force: Int) {
    BillDetailScreen(billRawValue, composer, updateChangedFlags(changed or 1))
}

private fun restartBillPaymentHistoryScreen(billRawValue: String, changed: Int, composer: Composer, force: Int) {
    BillPaymentHistoryScreen(billRawValue, composer, updateChangedFlags(changed or 1))
}

private fun restartHeader(bill: Bill, changed: Int, composer: Composer, force: Int) {
    Header(bill, composer, updateChangedFlags(changed or 1))
}

private fun restartPaymentSheet(
    bill: Bill,
    mode: PayMode,
    onDismiss: () -> Unit,
    onConfirmed: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    PaymentSheet(bill, mode, onDismiss, onConfirmed, composer, updateChangedFlags(changed or 1))
}
