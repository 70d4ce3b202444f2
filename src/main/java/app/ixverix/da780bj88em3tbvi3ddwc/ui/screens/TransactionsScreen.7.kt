/*
 * Builds parts of a transaction sheet: a row that closes the sheet and opens the linked bill, and
 * grouped form items that either collect amount and currency for a new transaction or show an
 * existing one's amount. All form values and the adjust flag live in MutableState holders owned by
 * the caller, so these functions only read and write them.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

@Composable
private fun TransactionSheetOpenBill(
    existing: Transaction?,
    onDismiss: () -> Unit,
    store: WealthStore,
    nav: Nav
) {
    // Falls back to the word "bill" when there is no existing transaction, no linked bill ID, or
    // the store no longer finds that bill.
    val billName = existing?.linkedBillID?.let { store.bill(it)?.name } ?: "bill"
    FormButtonRow("Open $billName", icon = Icons.Rounded.Link) {
        val id = existing?.linkedBillID
        // The sheet is dismissed before navigating, so a click always closes it; the push happens
        // only if the bill still resolves, so a stale link just closes the sheet.
        onDismiss()
        if (id != null && store.bill(id) != null) nav.push(Routes.bill(id))
    }
}

// New transactions get amount and currency inputs; existing ones show the amount,
// with an adjust action unless recurring.
private fun GroupedScope.TransactionSheetFormItems(
    existing: Transaction?,
    recurring: Boolean,
    amountState: MutableState<String>,
    currencyState: MutableState<CurrencyCode>,
    colors: WColors,
    adjustVisible: MutableState<Boolean>
) {
    if (existing == null) {
        item {
            // The amount stays a raw string here; nothing parses or validates it in this function.
            FormTextField(
                value = amountState.value,
                onValueChange = { amountState.value = it },
                label = "0",
                trailing = currencyState.value.name,
                keyboardType = KeyboardType.Decimal,
                autoFocus = true
            )
        }
        item {
            // Every CurrencyCode entry is offered, shown as its code and full name, for example
            // "USD · US Dollar" if those are the enum values.
            FormPicker(
                label = "Currency",
                options = CurrencyCode.entries,
                selected = currencyState.value,
                display = { "${it.name} · ${it.currencyName}" },
                onSelect = { currencyState.value = it }
            )
        }
    } else {
        item {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes the amount fill the row so the badge sits at the right end.
                Text(Fmt.money(existing.amount, existing.currency), style = WType.title2, color = colors.text, modifier = Modifier.weight(1f))
                if (existing.adjustments.isNotEmpty()) Badge("Adjusted", colors.amberText)
            }
        }
        if (!recurring) {
            item {
                // Only raises the flag; whatever observes adjustVisible must show the adjust UI
                // and reset it.
                FormButtonRow("Adjust amount…", icon = Icons.Rounded.Edit) { adjustVisible.value = true }
            }
        }
    }
}
