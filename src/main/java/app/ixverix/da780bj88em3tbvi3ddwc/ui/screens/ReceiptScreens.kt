/*
 * Review of a receipt brought in by share or picker: its image, the values read from it (each with
 * how sure the read is), a possible duplicate, and the choice to save it as an expense or as a full
 * or part payment of a bill. Reading with AI asks for consent first. Nothing is stored until Save;
 * Discard or Back drops the import.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Confidence
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.ReceiptTarget
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InfoRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import java.math.BigDecimal

@Composable
fun ReceiptReviewScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val imp = store.receiptImport
    DetailScaffold("Review receipt", onBack = { store.cancelReceipt(); nav.back() }) {
        if (imp == null) {
            ComposableSingletonsReceiptScreensKt.noReceiptLambda.invoke(this)
            return@DetailScaffold
        }
        val draft = imp.draft
        val bills = store.activeBills()
        // The fields start from the read and start again when an AI read replaces it.
        var merchant by remember(imp.id, draft) { mutableStateOf(draft.merchant.value.orEmpty()) }
        val startDate = remember(imp.id, draft) { draft.date.value?.let(DateUtil::fromLocalDate) ?: DateUtil.now() }
        var date by remember(imp.id, draft) { mutableStateOf(startDate) }
        var total by remember(imp.id, draft) { mutableStateOf(draft.total.value?.let(Fmt::editAmount).orEmpty()) }
        var currency by remember(imp.id, draft) {
            mutableStateOf(draft.currency.value ?: imp.billID?.let(store::bill)?.currency ?: store.base)
        }
        var saveAs by remember(imp.id) { mutableStateOf(if (imp.billID != null && bills.isNotEmpty()) SaveAs.PAYMENT else SaveAs.EXPENSE) }
        var billID by remember(imp.id) { mutableStateOf(imp.billID ?: bills.firstOrNull()?.id) }
        var part by remember(imp.id) { mutableStateOf(PayPart.FULL) }
        var category by remember(imp.id) { mutableStateOf("other") }
        var method by remember(imp.id) { mutableStateOf(imp.billID?.let(store::bill)?.paymentMethod.orEmpty()) }
        var reference by remember(imp.id) { mutableStateOf("") }
        var askAI by remember { mutableStateOf(false) }

        remember(imp.id) { imp.preview?.asImageBitmap() }?.let {
            Image(it, "Receipt image", Modifier.fillMaxWidth().heightIn(max = 360.dp))
        }
        if (store.receiptBusy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.emerald)
        imp.duplicateOf?.let { dup ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                ComposableSingletonsReceiptScreensKt.warningIconLambda()
                Text("This file is already in your vault as \"${dup.title}\".", style = WType.sub, color = c.amberText)
            }
        }

        FormSection(draft.source.label, footer = if (store.paidActive) null else "${store.receiptsLeftThisMonth} free receipts left this month.") {
            item { ReadLabel("Merchant", draft.merchant.confidence, merchant != draft.merchant.value.orEmpty()) }
            item { FormTextField(merchant, { merchant = it }, "Merchant") }
            item { ReadLabel("Date", draft.date.confidence, DateUtil.toLocalDate(startDate) != DateUtil.toLocalDate(date)) }
            item { FormDateRow("Date", date, { date = it }, maximum = DateUtil.now()) }
            item { ReadLabel("Total", draft.total.confidence, total != draft.total.value?.let(Fmt::editAmount).orEmpty()) }
            item { FormTextField(total, { total = it }, "Total", trailing = currency.name, keyboardType = KeyboardType.Decimal, numberOnly = true) }
            item { ReadLabel("Currency", draft.currency.confidence, currency != draft.currency.value && draft.currency.value != null) }
            item { FormPicker("Currency", CurrencyCode.entries, currency, { it.name }) { currency = it } }
            item { FormButtonRow("Read with AI", Icons.Rounded.AutoAwesome) { if (!store.receiptBusy) askAI = true } }
        }
        if (draft.items.isNotEmpty()) FormSection("Items") {
            draft.items.forEach { line -> item { InfoRow(Icons.Rounded.ShoppingCart, line.description, Fmt.money(line.amount, currency)) } }
        }

        Segmented(if (bills.isEmpty()) listOf(SaveAs.EXPENSE) else SaveAs.entries, saveAs, { it.label }) { saveAs = it }
        val bill = billID?.let(store::bill)
        FormSection {
            if (saveAs == SaveAs.PAYMENT && bill != null) {
                item { FormPicker("Bill", bills, bill, { it.name }) { billID = it.id; method = it.paymentMethod } }
                item { FormPicker("Payment", PayPart.entries, part, { it.label }) { part = it } }
            } else {
                val categories = store.categories.filter { it.kind == TxnKind.EXPENSE }
                item {
                    FormPicker("Category", categories, categories.firstOrNull { it.id == category } ?: categories.first(),
                        { it.name }) { category = it.id }
                }
            }
            item { FormTextField(method, { method = it }, "Method (e.g. M-Pesa, card, cash)") }
            item { FormTextField(reference, { reference = it }, "Reference") }
        }

        PrimaryButton("Save", Modifier.fillMaxWidth(), enabled = !store.receiptBusy && imp.duplicateOf == null) {
            val target = if (saveAs == SaveAs.PAYMENT && bill != null) ReceiptTarget.BillPayment(bill.id, part == PayPart.PARTIAL)
                else ReceiptTarget.Expense(category)
            val title = merchant.trim().ifEmpty { if (target is ReceiptTarget.BillPayment) bill!!.name else "Receipt" }
            if (store.confirmReceipt(title, date, Fmt.parseDecimal(total) ?: BigDecimal.ZERO, currency, target, method.trim(), reference.trim(), "")) nav.back()
        }
        SecondaryButton("Discard", Modifier.fillMaxWidth()) { store.cancelReceipt(); nav.back() }

        if (askAI) AlertDialog(
            onDismissRequest = { askAI = false },
            title = { Text("Read with AI?", color = c.text, style = WType.title3) },
            text = {
                Text("The receipt image is sent to an AI service that reads it and returns suggestions. " +
                    "Nothing is saved until you check each value and tap Save.", color = c.secondary, style = WType.sub)
            },
            confirmButton = {
                TextButton({ askAI = false; store.readReceiptWithAI() }, content = ComposableSingletonsReceiptScreensKt.sendAndReadLambda)
            },
            dismissButton = { TextButton({ askAI = false }) { Text("Cancel", color = c.secondary, style = WType.body) } },
            containerColor = c.raised,
        )
    }
}

/** A field's name with how sure the read is, or that the user changed it. */
@Composable
private fun ReadLabel(label: String, confidence: Confidence, edited: Boolean) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = WType.caption, color = W.c.secondary)
        ConfidenceBadge(confidence, edited)
    }
}
