/*
 * Shows one month of transactions with income, spending and savings totals, a kind filter, a text
 * search and bottom sheets for adding, editing and exporting. Month, filter, query, selection and
 * sheet flags live in saveable state, so they survive configuration changes. On every
 * recomposition the list is rebuilt from the store in a fixed order: month, then kind filter, then
 * search, then newest-first sort. A row tap stores the transaction id, which opens the edit sheet.
 * Add and Export set boolean flags, and SMS pushes a navigation route.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetMath
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.CircleIconButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.localNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.localStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W

@Composable
fun TransactionsScreen() {
    val store = localStore.current
    val nav = localNav.current
    val c = W.c
    // The month is held as the string produced by BudgetMath.key and parsed back below on each
    // recomposition.
    var monthKey by rememberSaveable { mutableStateOf(BudgetMath.key(BudgetMath.monthOf(DateUtil.now()))) }
    // If the saved key fails to parse, the current YearMonth is used, so the screen always has a
    // month to show.
    val month = BudgetMath.parse(monthKey) ?: java.time.YearMonth.now()
    var filter by rememberSaveable { mutableStateOf(TxnFilter.ALL) }
    var query by rememberSaveable { mutableStateOf("") }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var showAdd by rememberSaveable { mutableStateOf(false) }
    var showExport by rememberSaveable { mutableStateOf(false) }

    // The result is passed straight to the Receipt button as its click handler, with no prefilled
    // data.
    val receiptPicker = rememberReceiptPicker(prefill = null)

    // The summary comes from the store for the whole selected month, so the hero totals ignore the
    // kind filter and the search text.
    val summary = store.budgetSummary(month)
    // A transaction is kept when BudgetMath.monthOf of its date equals the selected YearMonth.
    val monthTxns = store.transactions.filter { BudgetMath.monthOf(it.date) == month }

    // This when covers every TxnFilter entry. A new entry needs a branch here, and it also appears
    // as a segment, because the control iterates TxnFilter.entries.
    val base = when (filter) {
        TxnFilter.ALL -> monthTxns
        TxnFilter.EXPENSES -> monthTxns.filter { it.kind == TxnKind.EXPENSE }
        TxnFilter.INCOME -> monthTxns.filter { it.kind == TxnKind.INCOME }
    }
    val trimmed = query.trim()
    // A blank query keeps everything. Otherwise the trimmed text is matched case-insensitively
    // against the title, the category name and the notes. For example, " cof " becomes "cof",
    // which matches the title "Coffee".
    val filtered = base.filter {
        trimmed.isBlank() ||
            it.title.contains(trimmed, ignoreCase = true) ||
            store.categoryName(it.categoryID).contains(trimmed, ignoreCase = true) ||
            it.notes.contains(trimmed, ignoreCase = true)
    }
    // Newest date comes first. When two transactions share a date, the one with the later
    // createdAt is listed first.
    val sorted = filtered.sortedWith(
        compareByDescending<Transaction> { it.date }.thenByDescending { it.createdAt }
    )

    // Because the lambda is keyed on nav, it is rebuilt only when the navigator instance changes.
    val onBack = remember(nav) { { nav.back() } }
    val onExport = { showExport = true }
    val onAdd = { showAdd = true }
    val onSms = remember(nav) { { nav.push("smsImport") } }

    DetailScaffold(
        title = "Transactions",
        onBack = onBack,
        actions = {
            CircleIconButton(Icons.Rounded.FileDownload, "Export", 40.dp, onClick = onExport)
        },
        bottom = {
            Row(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Add takes all remaining width, while SMS and Receipt size to their content.
                PrimaryButton("Add", icon = Icons.Rounded.Add, onClick = onAdd, modifier = Modifier.weight(1f))
                SecondaryButton("SMS", icon = Icons.Rounded.Sms, onClick = onSms)
                SecondaryButton("Receipt", icon = Icons.AutoMirrored.Rounded.ReceiptLong, onClick = receiptPicker)
            }
        },
    ) {

        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            MonthPicker(monthKey, { monthKey = it }, modifier = Modifier.fillMaxWidth())

            // Hero
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(Brush.linearGradient(listOf(c.card, c.card, c.card)), RoundedCornerShape(28.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row {
                    ValueBlock("INCOME", summary.income, amountTextStyle.copy(fontSize = 20.sp), c.income, c.text, Modifier.weight(1f))
                    ValueBlock("SPENT", summary.spent, amountTextStyle.copy(fontSize = 20.sp), c.expense, c.text, Modifier.weight(1f))
                    ValueBlock("SAVED", summary.saved, amountTextStyle.copy(fontSize = 20.sp), c.saving, c.text, Modifier.weight(1f))
                }
                // The bar gets the amount spent, the budget as a Double, and the ratio already
                // computed in the summary.
                LabeledProgress(
                    "Budget used",
                    summary.spent,
                    summary.budget.toDouble(),
                    summary.progress,
                    c.accent,
                )
            }

            // Segmented filter
            Surface(color = c.secondaryCard, shape = RoundedCornerShape(18.dp)) {
                Row(
                    modifier = Modifier.padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Segments follow the declaration order of TxnFilter, and each one gets an
                    // equal share of the row width.
                    TxnFilter.entries.forEach { f ->
                        val on = f == filter
                        Box(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                                .then(if (on) Modifier.background(c.accent, RoundedCornerShape(14.dp)) else Modifier)
                                .clickable { filter = f }
                                .padding(vertical = 9.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                f.label,
                                style = W.ty.bodySemibold,
                                color = if (on) c.onAccent else c.secondaryText,
                            )
                        }
                    }
                }
            }

            AppSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Search transactions",
                modifier = Modifier.fillMaxWidth(),
            )

            // The empty card appears when the month has no transactions, or when the filter or
            // search removes them all.
            if (sorted.isEmpty()) {
                EmptyStateCard(
                    icon = Icons.AutoMirrored.Rounded.ReceiptLong,
                    title = "No transactions",
                    message = "Adjust the month or filter, or add something new.",
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    sorted.forEach { t ->
                        val go = { selectedId = t.id }
                        TransactionRow(
                            t, c, store.categorySlot(t.categoryID), Mode.LOW, go,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }

    if (showAdd) {
        val onDismiss = { showAdd = false }
        // Passing null opens the sheet for a new transaction. Dismissing it clears the flag.
        TransactionSheet(null, onDismiss)
    }

    // The id is looked up again on every recomposition. If the store no longer has that
    // transaction, the selection is cleared and no sheet is shown.
    selectedId?.let { id ->
        val t = store.transaction(id)
        if (t != null) {
            val onDismiss = { selectedId = null }
            TransactionSheet(t, onDismiss)
        } else {
            selectedId = null
        }
    }

    if (showExport) {
        val onDismiss = { showExport = false }
        // Dismissing the export sheet resets its flag so the sheet leaves the composition.
        ExportSheet(onDismiss)
    }
}
