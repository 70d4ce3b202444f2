/*
 * Builds a transaction from the entry sheet's Compose state holders and hands it to the store as a
 * new entry or as an edit of an existing one. Thin readers return each holder's current value and
 * setters replace it, so saving reads every field at the moment it runs. The store's boolean
 * result decides whether the caller's callback fires.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.MutableState
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import java.math.BigDecimal

// Small state readers and writers used by the transaction sheet, plus the save routine that
// builds a transaction from the sheet's fields and stores it.

private fun transactionSheetKind(state: MutableState<TxnKind>): TxnKind = state.value
private fun transactionSheetTitle(state: MutableState<String>): String = state.value
private fun transactionSheetAmountText(state: MutableState<String>): String = state.value
private fun transactionSheetCurrency(state: MutableState<CurrencyCode>): CurrencyCode = state.value
private fun transactionSheetDateMillis(state: MutableState<Long>): Long = state.value
/**
 * Writes straight into the shared holder, so every reader of the same state sees the new value.
 */
private fun setTransactionSheetDateMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}
private fun transactionSheetNote(state: MutableState<String>): String = state.value
private fun transactionSheetExtra1(state: MutableState<String>): String = state.value
private fun transactionSheetExtra2(state: MutableState<String>): String = state.value
private fun transactionSheetExtra3(state: MutableState<String>): String = state.value
private fun transactionSheetShowPicker(state: MutableState<Boolean>): Boolean = state.value
private fun setTransactionSheetShowPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun transactionSheetShowCategory(state: MutableState<Boolean>): Boolean = state.value
private fun setTransactionSheetShowCategory(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun transactionSheetSearch(state: MutableState<String>): String = state.value

/**
 * A null transaction takes the add path and a non-null one the edit path.
 */
private fun saveTransactionSheet(
    amountInput: BigDecimal?,
    transaction: Transaction?,
    category: BudgetCategory,
    store: WealthStore,
    onSaved: () -> Unit,
    kindState: MutableState<TxnKind>,
    titleState: MutableState<String>,
    dateState: MutableState<Long>,
    currencyState: MutableState<CurrencyCode>,
    extraState1: MutableState<String>,
    extraState2: MutableState<String>,
    extraState3: MutableState<String>
) {
    // Text fields are trimmed, so " Rent " is stored as "Rent", and the date goes through
    // DateUtil.startOfDay. The amount falls back from amountInput to the edited transaction's
    // amount and then to zero, so a new entry with a null amountInput is saved as 0.
    val draft = Transaction(
        kind = transactionSheetKind(kindState),
        title = transactionSheetTitle(titleState).trim(),
        date = DateUtil.startOfDay(transactionSheetDateMillis(dateState)),
        amount = amountInput
            ?: (transaction?.amount ?: BigDecimal.ZERO),
        currencyCode = transactionSheetCurrency(currencyState),
        categoryId = category.id,
        extraLabel1 = transactionSheetExtra1(extraState1).trim(),
        extraLabel2 = transactionSheetExtra2(extraState2).trim(),
        extraLabel3 = transactionSheetExtra3(extraState3).trim()
    )
    // Editing keeps the original id and attached receipt
    val ok = if (transaction == null) store.addTransaction(draft) else store.editTransaction(
        draft.copy(
            id = transaction.id,
            receiptDocID = transaction.receiptDocID
        )
    )
    // onSaved runs only when the store reports success. On false, nothing here resets the holders.
    if (ok) {
        onSaved()
    }
}
