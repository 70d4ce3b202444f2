/*
 * Turns the holding form's Compose state holders into a saved Holding. Small readers unwrap single
 * states, and saveHolding lays every form value over an existing holding or a fresh one, upserts
 * it into the WealthStore, shows a toast and calls onSaved. Receivables always get full personal
 * ownership and are the only holdings that keep a due date.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import java.math.BigDecimal

// Small state readers used by the holding form sheet, and the function that saves the resulting holding.

private fun selectedKind(state: MutableState<HoldingKind>): HoldingKind = state.value
private fun nameText(state: MutableState<String>): String = state.value
private fun noteText(state: MutableState<String>): String = state.value
private fun childName(state: MutableState<String>): String = state.value
private fun selectedCurrency(state: MutableState<CurrencyCode>): CurrencyCode = state.value
private fun sharePercent(state: MutableFloatState): Float = state.floatValue
private fun selectedOwner(state: MutableState<OwnerScope>): OwnerScope = state.value
private fun memo(state: MutableState<String>): String = state.value
private fun percentText(state: MutableState<String>): String = state.value
private fun hasDueDate(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun recordNumber(state: MutableLongState): Long = state.longValue

private fun dueDateMillis(state: MutableLongState): Long = state.longValue

private fun saveHolding(
    amount: BigDecimal?,
    group: HoldingGroup,
    existing: Holding?,
    store: WealthStore,
    onSaved: () -> Unit,
    kindState: MutableState<HoldingKind>,
    nameState: MutableState<String>,
    currencyState: MutableState<CurrencyCode>,
    noteState: MutableState<String>,
    shareState: MutableFloatState,
    ownerState: MutableState<OwnerScope>,
    childNameState: MutableState<String>,
    recordState: MutableLongState,
    percentState: MutableState<String>,
    hasDueState: MutableState<Boolean>,
    dueDateState: MutableLongState,
    memoState: MutableState<String>,
) {
    // A null amount ends the call before anything is stored, so there is no toast and onSaved is
    // not called.
    amount ?: return
    val isReceivable = group == HoldingGroup.RECEIVABLE
    // An edit starts from the existing holding, so fields this form never sets survive the copy. A
    // new holding is seeded from the current kind, name, amount and currency.
    val base = existing ?: Holding(
        kind = kindState.value,
        name = nameState.value,
        principal = amount,
        currency = currencyState.value,
    )
    // Interest text drops percent signs, trims, and reads a comma as the decimal point, so "5,5 %"
    // becomes 5.5; blank or unparseable text gives null. Child name is kept only while the owner
    // state is CHILD, otherwise it is blank.
    val saved = base.copy(
        kind = kindState.value,
        name = nameState.value.trim(),
        note = noteState.value,
        principal = amount,
        currency = currencyState.value,
        ownershipPercent = if (isReceivable) 100.0 else shareState.floatValue.toDouble(),
        owner = if (isReceivable) OwnerScope.PERSONAL else ownerState.value,
        childName = if (ownerState.value == OwnerScope.CHILD) childNameState.value else "",
        registerDateMs = recordNumber(recordState),
        interestPercent = percentText(percentState).replace("%", "").trim().replace(",", ".").toDoubleOrNull(),
        dueDateMs = if (isReceivable && hasDueState.value) dueDateState.longValue else null,
        memo = memoState.value,
    )
    store.upsertHolding(saved)
    // The toast names the trimmed name with "added" for a new holding and says "Saved" for an
    // edit; onSaved runs only after the store and the toast.
    store.showToast(if (existing == null) "${saved.name} added" else "Saved")
    onSaved()
}
