/*
 * A bottom sheet for changing a transaction's amount, where a written reason is required. Text
 * typed in the amount field is turned into a positive decimal. Saving is offered only when that
 * value differs from the current amount and the reason is not blank.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore

@Composable
private fun AdjustSheet(transaction: app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction, onDismiss: () -> Unit) {
    val store = LocalStore.current
    // Starts from the editable form of the current amount, so an untouched field counts as
    // unchanged.
    var amt by rememberSaveable { mutableStateOf(app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt.editAmount(transaction.amount)) }
    var reason by rememberSaveable { mutableStateOf("") }
    // Unparseable, zero or negative input gives null, so "0" or "-5" can never be saved.
    val newVal = Fmt.parseDecimal(amt).takeIf { it != null && it.signum() > 0 }
    // Uses compareTo, so only a different numeric value counts as a change.
    val changed = newVal != null && newVal.compareTo(transaction.amount) != 0
    val canSave = changed && reason.isNotBlank()
    // The sheet closes only if adjustAmount returns true, so a rejected adjustment leaves it open.
    FormSheet(
        title = "Adjust amount",
        onClose = onDismiss, showSave = canSave,
        onSave = {
            val v = newVal ?: return@FormSheet
            if (store.adjustAmount(transaction.id, v, reason)) onDismiss()
        }
    ) {
        FormSection("New amount", "Currently " + Fmt.money(transaction.amount, transaction.currency) + ".") {
            item { FormTextField(amt, { s -> amt = s }, "0", transaction.currency.name, KeyboardType.Decimal, numberOnly = true) }
        }
        FormSection("Reason", "Required. The old value, new value, date and reason are kept in the history and in Activity.") {
            item { FormTextField(reason, { s -> reason = s }, "e.g. Refund for one item", singleLine = false) }
        }
    }
}
