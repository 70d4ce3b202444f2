/*
 * Shows a sheet for recording a full or partial payment against a bill. The form fields live in
 * saveable state. Each recomposition derives from that state a positive parsed amount, the balance
 * left after it, and an explanatory message. Saving passes the values to the store's
 * recordPayment, plays the saved haptic and then calls onDismiss. The Record button is enabled
 * only while the amount parses to a value above zero.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.KeyboardType
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import java.math.BigDecimal

@Composable
private fun PaymentSheet(
    bill: Bill,
    mode: PayMode,
    onFromReceipt: () -> Unit,
    onDismiss: () -> Unit,
) {
    val store = LocalStore.current
    val haptics = LocalHapticFeedback.current
    // Seeded from the mode argument only once. Later changes to that argument do not reset the
    // selection, which also survives configuration changes.
    var payMode by rememberSaveable { mutableStateOf(mode) }
    var amount by rememberSaveable {
        // In full mode the field is prefilled with what remains this cycle. In partial mode it
        // starts empty, so the user has to type an amount.
        mutableStateOf(if (mode == PayMode.PARTIAL) "" else Fmt.editAmount(bill.remainingThisCycle))
    }
    // Defaults to the start of today. The same start-of-today value is passed as the latest date
    // the row below will accept.
    var paidAt by rememberSaveable { mutableStateOf(DateUtil.startOfDay(DateUtil.now())) }
    var method by rememberSaveable { mutableStateOf(bill.paymentMethod) }
    var reference by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }

    // Null when the text fails to parse or is zero or negative. For example, "0" yields null, and
    // so does text that isn't a number.
    val paidValue = Fmt.parseDecimal(amount)?.takeIf { it.signum() > 0 }
    // Clamped at zero. Paying 120 against 100 remaining gives 0, not -20, so an overpayment in
    // partial mode reads as covering what's left.
    val remainingAfter = paidValue?.let { bill.remainingThisCycle.subtract(it).max(BigDecimal.ZERO) }
    // The first matching branch wins. A variable bill in partial mode always gets the stays-open
    // text, even when the amount would clear the balance.
    val message = when {
        payMode == PayMode.PARTIAL && bill.isVariable ->
            "Partial payments on variable bills keep the bill open until you record it paid in full."
        payMode == PayMode.PARTIAL && remainingAfter != null && remainingAfter.signum() == 0 ->
            "This covers what's left, so the bill moves to its next due date."
        payMode == PayMode.PARTIAL && remainingAfter != null ->
            "Left to pay after this: ${Fmt.money(remainingAfter, bill.currency)}."
        payMode == PayMode.PARTIAL ->
            "Left to pay this cycle: ${Fmt.money(bill.remainingThisCycle, bill.currency)}."
        // For a recurring bill paid in full, this previews the due date of the following cycle,
        // cycleIndex + 1.
        bill.recurrence.isRecurring -> "After saving, the bill moves to ${
            Fmt.mediumDate(bill.dueDateAt(bill.cycleIndex + 1))
        }. Past payments are always kept."
        else -> "This one-time bill will be marked complete."
    }

    // The non-null assertion on paidValue relies on onSave running only while canSave is true. A
    // press while the amount is blank or zero would otherwise throw.
    val onSave: () -> Unit = {
        store.recordPayment(
            bill = bill,
            amount = paidValue!!,
            date = paidAt,
            method = method,
            reference = reference,
            note = note,
            partial = payMode == PayMode.PARTIAL,
        )
        haptics.saved()
        onDismiss()
    }

    FormSheet("Record payment", onDismiss, saveLabel = "Record", canSave = paidValue != null, onSave = onSave) {
        Segmented(PayMode.entries, payMode, label = { it.label }) {
            payMode = it
            // Switching modes rebuilds the amount exactly as the initial state did, so any typed
            // value is discarded.
            amount = if (it == PayMode.PARTIAL) "" else Fmt.editAmount(bill.remainingThisCycle)
        }
        FormSection(
            if (payMode == PayMode.PARTIAL) "Amount paid now" else "Amount paid",
            message,
        ) {
            item {
                FormTextField(
                    amount,
                    { amount = it },
                    "Amount",
                    bill.currency.name,
                    KeyboardType.Decimal,
                    autoFocus = true,
                )
            }
        }
        FormSection(
            footnote = "Record only money that has already left your account. " +
                "A linked expense is added to your budget automatically.",
        ) {
            item {
                FormDateRow("Paid on", paidAt, onChange = { paidAt = it }, latest = DateUtil.startOfDay(DateUtil.now()))
            }
            item {
                FormTextField(
                    value = method,
                    onValueChange = { method = it },
                    label = "Method (e.g. M-Pesa)",
                )
            }
            item {
                FormTextField(
                    value = reference,
                    onValueChange = { reference = it },
                    label = "Reference or confirmation code",
                )
            }
            item {
                FormTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = "Note (optional)",
                    singleLine = false,
                )
            }
        }
        FormSection(
            footnote = "Reads the receipt so you can check the values before anything is saved.",
        ) {
            item {
                // The sheet hands control to the caller here and does not dismiss itself. Closing
                // or replacing it is left to onFromReceipt.
                FormButtonRow(
                    label = "Record from a receipt instead…",
                    onClick = onFromReceipt,
                    icon = Icons.AutoMirrored.Rounded.ReceiptLong,
                )
            }
        }
    }
}
