/*
 * Builds the body of a transaction sheet inside a column for three cases: a row mirrored from a
 * bill payment, a new entry, or an existing transaction. Every editable value lives in a
 * MutableState owned by the caller, and the code reads and writes it only through helpers such as
 * readKind, setKind and readCurrency, so the caller keeps the edits. Section builders such as
 * amountSection and detailsSection get the same states, so the picker, amount and details stay in
 * step. The store resolves receipt documents and supplies the base currency.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormNote
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

@Composable
fun ColumnScope.transactionSheetBody(
    fromBill: Boolean,
    transaction: Transaction?,
    store: WealthStore,
    onOpenBill: () -> Unit,
    nav: Nav,
    kindState: MutableState<TxnKind>,
    categoryKeyState: MutableState<String>,
    amountState: MutableState<String>,
    currencyState: MutableState<CurrencyCode>,
    colors: WColors,
    reasonState: MutableState<String>,
    titleState: MutableState<String>,
    dateState: MutableState<String>,
    categories: List<BudgetCategory>,
    category: BudgetCategory?,
    noteState: MutableState<String>,
    payeeState: MutableState<String>,
    accountState: MutableState<String>,
    frequencyState: MutableState<String?>,
    deleteConfirmState: MutableState<Boolean>,
    context: Context,
) {
    // fromBill is checked first, so a bill-derived sheet never shows the kind picker, even when
    // transaction is null.
    if (fromBill) {
        // The row mirrors a bill payment; amount, currency and date follow the payment.
        FormSection(footer = "Created when you recorded a payment for this bill. Its amount, date and currency follow the payment, and it's counted once in your budget.") {
            item { billPaymentContent(transaction, onOpenBill, store, nav) }
        }
    } else if (transaction == null) {
        // The kind picker appears only for new entries, listing TxnKind in reverse of its declared
        // order; choosing a kind also resets the category key to "salary" for income and "other"
        // for anything else.
        Segmented(
            TxnKind.entries.reversed(),
            selected = readKind(kindState),
            label = { k -> k.label },
            onSelect = { k ->
                setKind(kindState, k)
                setCategoryKey(categoryKeyState, if (k == TxnKind.INCOME) "salary" else "other")
            },
        )
    }

    // A footer appears only when editing an existing, non-bill transaction; bill rows and new
    // entries get none.
    val amountFooter = when {
        fromBill -> null
        transaction != null -> "To change the amount, adjust it with a reason. The original stays in the history."
        else -> null
    }
    // The title names the currency only for an existing transaction, for example "Amount (USD)"; a
    // new entry shows plain "Amount".
    FormSection(if (transaction != null) "Amount (${readCurrency(currencyState).name})" else "Amount", amountFooter) {
        amountSection(transaction, fromBill, amountState, currencyState, colors, reasonState, this)
    }

    FormSection("Details") {
        detailsSection(fromBill, titleState, kindState, dateState, categories, category, categoryKeyState, noteState, payeeState, accountState, frequencyState, this)
    }

    // The receipt section needs both a receiptDocID and a document the store can resolve; if
    // either is missing, nothing is shown.
    transaction?.receiptDocID?.let { docID ->
        store.document(docID)?.let { doc ->
            FormSection("Receipt") {
                item { FormButtonRow("View receipt", icon = Icons.AutoMirrored.Rounded.ReceiptLong, action = { openDocument(context, store, doc) }) }
            }
        }
    }

    if (transaction != null && transaction.adjustments.isNotEmpty()) {
        FormSection("Amount history", "Every adjustment is kept and also listed in Activity.") {
            // Adjustments are listed newest first, each as old amount → new amount in the
            // transaction's currency, with its date and reason beneath.
            transaction.adjustments.sortedByDescending { it.date }.forEach { adj ->
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text("${Fmt.money(adj.oldAmount, transaction.currency)} → ${Fmt.money(adj.newAmount, transaction.currency)}",
                            color = colors.text, style = WType.subStrong)
                        Text("${Fmt.mediumDate(adj.date)} · ${adj.reason}", color = colors.secondary, style = WType.foot)
                    }
                }
            }
        }
    }

    // Delete is offered only for existing transactions that aren't bill mirrors. Tapping it only
    // raises the confirm flag, so the caller decides when to delete.
    if (transaction != null && !fromBill) {
        FormSection {
            item { FormButtonRow("Delete ${transaction.kind.label.lowercase()}", tint = colors.coralText, action = { setDeleteRequested(deleteConfirmState, true) }) }
        }
    }

    // This note appears only for new entries whose chosen currency differs from the store's base
    // currency.
    if (transaction == null && readCurrency(currencyState) != store.base) {
        FormSection {
            item { FormNote("${readCurrency(currencyState).name} spending counts in budgets only when you have a dated ${readCurrency(currencyState).name} rate. Otherwise it's listed as Not converted.") }
        }
    }
}
