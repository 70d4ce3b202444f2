/*
 * Shows one month of transactions with income, spending and net totals, a kind filter, a text
 * search and bottom sheets for adding, editing and exporting. Month, filter, query, selection and
 * sheet flags live in saveable state, so they survive configuration changes. On every
 * recomposition the list is rebuilt from the store in a fixed order: month, then kind filter, then
 * search, then newest-first sort. A row tap stores the transaction id, which opens the edit sheet.
 * Add and Export set boolean flags, and SMS pushes a navigation route.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetMath
import app.ixverix.da780bj88em3tbvi3ddwc.data.Categories
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.CircleIconButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormNote
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SearchField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import java.math.BigDecimal
import java.util.Locale

@Composable
fun TransactionsScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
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

    // The result is passed straight to the Receipt button as its click handler, with no bill to
    // link.
    val receiptPicker = rememberReceiptPicker()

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
            MonthSwitcher(month, { monthKey = BudgetMath.key(it) }, modifier = Modifier.fillMaxWidth())

            // Summary card: money in, spent and net in the base currency, with notes on what was
            // converted and what was left out.
            Column(
                modifier = Modifier.card(hero = true),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Money in", style = WType.caption, color = c.secondary)
                        Text(
                            Fmt.money(summary.income, store.base, compact = true),
                            style = WType.title2,
                            color = c.positive
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Spent", style = WType.caption, color = c.secondary)
                        Text(
                            Fmt.money(summary.totalSpent, store.base, compact = true),
                            style = WType.title2,
                            color = c.text
                        )
                    }
                }
                // Net is income minus spent, shown as a sign followed by the absolute amount, and
                // zero counts as positive. For example, income 1200 and spent 1500 give −300, shown
                // as "Net −" with 300 formatted, in the coral colour.
                val net = summary.income.subtract(summary.totalSpent)
                Text(
                    text = "Net ${if (net.signum() >= 0) "+" else "−"}${Fmt.money(net.abs(), store.base)} · in ${store.base.name}",
                    style = WType.sub,
                    color = if (net.signum() >= 0) c.positive else c.coralText
                )
                // Names the currencies that were converted into the base currency. The date note
                // is added only when the summary carries an oldest rate date.
                if (summary.convertedFrom.isNotEmpty()) {
                    val names = summary.convertedFrom.joinToString(", ") { it.name }
                    val dateNote = summary.oldestRateDate?.let { " (oldest from ${Fmt.mediumDate(it)})" }.orEmpty()
                    NoteLine("Includes $names converted at your saved rates$dateNote.")
                }
                if (summary.unconverted.isNotEmpty()) {
                    // Unconverted transactions are summed per currency and formatted in that
                    // currency. For example, two EUR entries of 10 and 5 become a single entry for
                    // 15 in EUR.
                    val groups = summary.unconverted.groupBy { it.currency }.map { (currency, txns) ->
                        Fmt.money(txns.fold(BigDecimal.ZERO) { a, t -> a.add(t.amount) }, currency)
                    }
                    NoteLine(
                        "Not converted, not in these totals: ${groups.joinToString(", ")}. Add a dated rate in Profile to include it.",
                        c.amberText
                    )
                }
                Text(
                    "Bill payments appear here once as linked expenses.",
                    style = WType.caption,
                    color = c.secondary
                )
            }

            // Segmented filter
            Surface(color = c.raised, shape = RoundedCornerShape(18.dp)) {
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
                                style = WType.subStrong,
                                color = if (on) Color.White else c.secondary,
                            )
                        }
                    }
                }
            }

            SearchField(
                text = query,
                onTextChange = { query = it },
                placeholder = "Search transactions",
            )

            // The empty card appears when the month has no transactions, or when the filter or
            // search removes them all.
            if (sorted.isEmpty()) {
                EmptyState(
                    icon = Icons.AutoMirrored.Rounded.ReceiptLong,
                    title = "No transactions",
                    message = "Adjust the month or filter, or add something new.",
                )
            } else {
                // groupBy keeps the order in which days first appear, so the sections follow the
                // newest-first sort above. Each section is titled with its day's date.
                val grouped = sorted.groupBy { DateUtil.startOfDay(it.date) }
                grouped.forEach { (day, txns) ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        SectionTitle(Fmt.mediumDate(day))
                        GroupedCard(contentPadding = 70.dp) {
                            // A tap on any row writes that transaction's id into this screen's
                            // selection.
                            txns.forEach { t -> item { TransactionRow(t) { selectedId = t.id } } }
                        }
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

/*
 * Renders one clickable transaction as a Compose row. It takes the category name from the store in
 * a composition local and takes colors from the theme. The row places an icon tile, a weighted
 * text column and a trailing amount. Whether the kind is INCOME sets the icon tint, the amount's
 * sign and the amount's color.
 */

// One transaction row: category icon, title, details line with markers, and signed amount.
@Composable
fun TransactionRow(t: Transaction, onClick: () -> Unit) {
    // Reading the composition local means this must be composed under a provider that supplies the
    // store.
    val store = LocalStore.current
    val c = W.c
    // Only INCOME counts as incoming, so every other kind gets a minus sign and the normal text
    // color.
    val incoming = t.kind == TxnKind.INCOME
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Incoming rows always use emerald, which overrides the category's own tint.
        IconTile(categoryIcon(t.categoryID), if (incoming) Brand.emerald else categoryTint(t.categoryID), size = 40.dp)
        // Weight 1f gives this column the leftover width, so the amount keeps its full size and
        // the title ellipsizes instead.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                t.title,
                style = WType.bodyMedium,
                color = c.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Category name and payment method, skipping blank parts
                val tag = listOf(store.categoryName(t.categoryID), t.method)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                // The weighted tag shrinks first, so the markers after it stay visible; "Food"
                // with a blank method shows just "Food", and two blank parts show empty text.
                Text(
                    tag,
                    style = WType.foot,
                    color = c.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Each marker shows on its own, always in the order bill badge, receipt icon,
                // adjustment icon.
                if (t.isLinked) Badge("Bill", tint = Brand.blue)
                if (t.receiptDocID != null) {
                    Icon(Icons.AutoMirrored.Rounded.ReceiptLong, "Has receipt", Modifier.size(14.dp), tint = c.secondary)
                }
                if (t.adjustments.isNotEmpty()) {
                    Icon(Icons.Rounded.History, "Adjusted", Modifier.size(14.dp), tint = c.amberText)
                }
            }
        }
        // The sign is a Unicode minus (U+2212) added in front of the formatted amount, not a
        // hyphen.
        Text(
            (if (incoming) "+" else "\u2212") + Fmt.money(t.amount, t.currency),
            style = WType.moneyRow,
            color = if (incoming) c.positive else c.text,
        )
    }
}

/*
 * Builds the bottom-sheet form for creating or editing one transaction. Every field starts from
 * the existing transaction or from a default, and is kept in saveable state so it survives
 * recreation. The category list, parsed amount and save gating are recomputed from those states on
 * each composition. Saving and the form body go to helper functions that receive the state holders
 * they read and write. The adjust sheet, delete confirmation and new-category sheet show only
 * while their own state is set.
 */

// The transaction editing sheet: it gathers the form state, builds the sheet,
// and shows the adjust, delete and new-category dialogs.
@Composable
private fun TransactionSheet(existing: Transaction?, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val context = LocalContext.current
    // A new transaction is never linked, so isLinked can only be true while editing.
    val isLinked = existing != null && existing.isLinked

    val kindState = rememberSaveable { mutableStateOf(existing?.kind ?: TxnKind.EXPENSE) }
    val titleState = rememberSaveable { mutableStateOf(existing?.title ?: "") }
    val amountState = rememberSaveable {
        // The amount is kept as raw text so partial input such as "12." stays editable.
        mutableStateOf(existing?.amount?.let { Fmt.editAmount(it) } ?: "")
    }
    val currencyState = rememberSaveable { mutableStateOf(existing?.currency ?: store.base) }
    val dateState = rememberSaveable {
        // A new transaction defaults to the start of today, while an edit keeps its stored date.
        mutableStateOf(if (existing != null) existing.date else DateUtil.startOfDay(DateUtil.now()))
    }
    val categoryIdState = rememberSaveable { mutableStateOf(existing?.categoryID ?: "other") }
    val methodState = rememberSaveable { mutableStateOf(existing?.method ?: "") }
    val referenceState = rememberSaveable { mutableStateOf(existing?.reference ?: "") }
    val notesState = rememberSaveable { mutableStateOf(existing?.notes ?: "") }
    val adjustOpen = rememberSaveable { mutableStateOf(false) }
    val deleteOpen = rememberSaveable { mutableStateOf(false) }
    // Null keeps the new-category sheet closed, and any string opens it with that text as the
    // initial name.
    val newCategoryName = rememberSaveable { mutableStateOf<String?>(null) }

    val list = Categories.forKind(kindState.value, store.data.customCategories)
    // Falls back to the last category when the chosen id is not in this kind's list.
    val category = list.firstOrNull { it.id == categoryIdState.value } ?: list.last()
    // Text that fails to parse, or gives zero or a negative number such as "0" or "-5", leaves
    // amount null.
    val amount = Fmt.parseDecimal(amountState.value)?.takeIf { it.signum() > 0 }
    // A title is always required, but a positive amount is required only for a new transaction.
    val canSave = titleState.value.isNotBlank() && (existing != null || amount != null)
    val sheetTitle = when {
        existing == null -> "New transaction"
        isLinked -> "Bill payment"
        else -> "Edit " + existing.kind.label.lowercase(Locale.ROOT)
    }
    val actionLabel = if (existing == null) "Add" else "Save"

    FormSheet(
        sheetTitle,
        onDismiss,
        actionLabel,
        canSave,
        {
            // For an edit, amount may be null here, since canSave did not require it.
            saveTransactionSheet(
                amount, existing, category, store, onDismiss, kindState, titleState,
                dateState, currencyState, methodState, referenceState, notesState
            )
        }
    ) {
        transactionSheetBody(
            isLinked, existing, store, onDismiss, nav, kindState, categoryIdState, amountState,
            currencyState, c, adjustOpen, titleState, dateState, list, category, newCategoryName,
            methodState, referenceState, notesState, deleteOpen, context
        )
    }

    // The flag alone shows nothing for a new transaction, because adjusting needs an existing one.
    if (adjustOpen.value && existing != null) {
        AdjustSheet(existing, { adjustOpen.value = false })
    }

    if (deleteOpen.value && existing != null) {
        ConfirmDialog(
            "Delete this " + existing.kind.label.lowercase(Locale.ROOT) + "?",
            existing.title + " \u00b7 " + Fmt.money(existing.amount, existing.currency) +
                ". It's removed from totals and budgets. The deletion is listed in Activity.",
            "Delete",
            onConfirm = { transactionSheetDeleteAction(store, existing, onDismiss) },
            onDismiss = { deleteOpen.value = false }
        )
    }

    // Dismissing resets the value to null, which removes the sheet on the next composition.
    newCategoryName.value?.let { initial ->
        CategoryNameSheet(
            "New " + kindState.value.label.lowercase(Locale.ROOT) + " category",
            initial,
            { newCategoryName.value = null },
            { name -> transactionSheetAddCategoryAction(store, kindState, categoryIdState, newCategoryName, name) }
        )
    }
}

/*
 * Builds a transaction from the entry sheet's Compose state holders and hands it to the store as a
 * new entry or as an edit of an existing one. Thin readers return each holder's current value and
 * setters replace it, so saving reads every field at the moment it runs. The store's boolean
 * result decides whether the caller's callback fires.
 */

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
 * A null transaction takes the add path and a non-null one the edit path. The three extra states
 * hold the method, the reference and the notes, in that order.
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
        currency = transactionSheetCurrency(currencyState),
        categoryID = category.id,
        method = transactionSheetExtra1(extraState1).trim(),
        reference = transactionSheetExtra2(extraState2).trim(),
        notes = transactionSheetExtra3(extraState3).trim()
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

/*
 * Builds the body of a transaction sheet inside a column for three cases: a row mirrored from a
 * bill payment, a new entry, or an existing transaction. Every editable value lives in a
 * MutableState owned by the caller, and the code reads and writes it only through those holders,
 * so the caller keeps the edits. The section builders TransactionSheetFormItems and
 * TransactionSheetFormSection get the same states, so the picker, amount and details stay in
 * step. The store resolves receipt documents and supplies the base currency.
 */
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
    adjustOpen: MutableState<Boolean>,
    titleState: MutableState<String>,
    dateState: MutableState<Long>,
    categories: List<BudgetCategory>,
    category: BudgetCategory,
    newCategoryName: MutableState<String?>,
    methodState: MutableState<String>,
    referenceState: MutableState<String>,
    notesState: MutableState<String>,
    deleteConfirmState: MutableState<Boolean>,
    context: Context,
) {
    // fromBill is checked first, so a bill-derived sheet never shows the kind picker, even when
    // transaction is null.
    if (fromBill) {
        // The row mirrors a bill payment; amount, currency and date follow the payment.
        FormSection(footer = "Created when you recorded a payment for this bill. Its amount, date and currency follow the payment, and it's counted once in your budget.") {
            item { TransactionSheetOpenBill(transaction, onOpenBill, store, nav) }
        }
    } else if (transaction == null) {
        // The kind picker appears only for new entries, listing TxnKind in reverse of its declared
        // order; choosing a kind also resets the category key to "salary" for income and "other"
        // for anything else.
        Segmented(
            TxnKind.entries.reversed(),
            value = transactionSheetKind(kindState),
            label = { k -> k.label },
            onSelect = { k ->
                kindState.value = k
                categoryKeyState.value = if (k == TxnKind.INCOME) "salary" else "other"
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
    FormSection(if (transaction != null) "Amount (${transactionSheetCurrency(currencyState).name})" else "Amount", amountFooter) {
        TransactionSheetFormItems(transaction, fromBill, amountState, currencyState, colors, adjustOpen)
    }

    FormSection("Details") {
        TransactionSheetFormSection(fromBill, titleState, kindState, dateState, categories, category, categoryKeyState, newCategoryName, methodState, referenceState, notesState, this)
    }

    // The receipt section needs both a receiptDocID and a document the store can resolve; if
    // either is missing, nothing is shown.
    transaction?.receiptDocID?.let { docID ->
        store.document(docID)?.let { doc ->
            FormSection("Receipt") {
                item { FormButtonRow("View receipt", icon = Icons.AutoMirrored.Rounded.ReceiptLong, onClick = { openDocument(context, store, doc) }) }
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
            item { FormButtonRow("Delete ${transaction.kind.label.lowercase()}", tint = colors.coralText, onClick = { deleteConfirmState.value = true }) }
        }
    }

    // This note appears only for new entries whose chosen currency differs from the store's base
    // currency.
    if (transaction == null && transactionSheetCurrency(currencyState) != store.base) {
        FormSection {
            item { FormNote("${transactionSheetCurrency(currencyState).name} spending counts in budgets only when you have a dated ${transactionSheetCurrency(currencyState).name} rate. Otherwise it's listed as Not converted.") }
        }
    }
}

/*
 * Builds parts of a transaction sheet: a row that closes the sheet and opens the linked bill, and
 * grouped form items that either collect amount and currency for a new transaction or show an
 * existing one's amount. All form values and the adjust flag live in MutableState holders owned by
 * the caller, so these functions only read and write them.
 */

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
                selection = currencyState.value,
                labelOf = { "${it.name} · ${it.currencyName}" },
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

/*
 * Builds the form rows and actions for a transaction sheet, reading and writing MutableState
 * holders passed in by the caller so that edits flow back to it. The form section adds one scope
 * item per field. The category button sets newCategoryName to an empty string, and the
 * add-category action later sets it back to null after the store creates the category. Deletion
 * calls onDone only when the store reports success.
 */

// Fills the transaction sheet's form section: title, date (hidden when fixed),
// category, a "new category" action, method, reference and notes.
private fun TransactionSheetFormSection(
    isFixed: Boolean,
    title: MutableState<String>,
    kind: MutableState<TxnKind>,
    date: MutableState<Long>,
    cats: List<BudgetCategory>,
    selCat: BudgetCategory,
    categoryId: MutableState<String>,
    newCategoryName: MutableState<String?>,
    method: MutableState<String>,
    reference: MutableState<String>,
    notes: MutableState<String>,
    scope: GroupedScope,
) {
    // The label depends on kind.value, so income entries ask for a source instead of a title.
    scope.item {
        FormTextField(
            value = title.value,
            onValueChange = { title.value = it },
            label = if (kind.value == TxnKind.INCOME) "Source (e.g. October salary)" else "Title (e.g. Naivas groceries)",
        )
    }
    // When isFixed is true there is no date row, so date keeps the value the caller gave it.
    if (!isFixed) scope.item { FormDateRow("Date", date.value, { date.value = it }, maximum = DateUtil.startOfDay(DateUtil.now())) }
    scope.item {
        // The picker shows selCat as chosen but writes only categoryId, so selCat must come from
        // the caller.
        FormPicker(
            label = "Category",
            options = cats,
            selection = selCat,
            labelOf = { it.name },
            iconOf = { categoryIcon(it.id) },
            onSelect = { categoryId.value = it.id },
        )
    }
    // An empty string, not null, marks the new-category prompt as open.
    scope.item { FormButtonRow("New category…", icon = Icons.Rounded.Add) { newCategoryName.value = "" } }
    scope.item { FormTextField(value = method.value, onValueChange = { method.value = it }, label = "Method (e.g. M-Pesa, card, cash)") }
    scope.item { FormTextField(value = reference.value, onValueChange = { reference.value = it }, label = "Reference (optional)") }
    scope.item { FormTextField(value = notes.value, onValueChange = { notes.value = it }, label = "Notes (optional)", singleLine = false) }
}

private fun transactionSheetDeleteAction(store: WealthStore, transaction: Transaction, onDone: () -> Unit) {
    // onDone is skipped when deleteTransaction returns false.
    if (store.deleteTransaction(transaction.id)) onDone()
}

private fun transactionSheetAddCategoryAction(store: WealthStore, kind: MutableState<TxnKind>, categoryId: MutableState<String>, newCategoryName: MutableState<String?>, name: String) {
    // The new category gets the sheet's current kind, income or otherwise.
    val category = store.addCategory(name, kind.value)
    if (category != null) categoryId.value = category.id
    // This is cleared even when addCategory returned null, which leaves categoryId unchanged.
    newCategoryName.value = null
}

/*
 * A bottom sheet for changing a transaction's amount, where a written reason is required. Text
 * typed in the amount field is turned into a positive decimal. Saving is offered only when that
 * value differs from the current amount and the reason is not blank.
 */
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
        onDismiss = onDismiss, canSave = canSave,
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

/*
 * Shows a sheet for entering a category name, seeded from the initial value, that disables saving
 * while the name is blank and hands the trimmed name to the caller on save.
 */
@Composable
fun CategoryNameSheet(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The value survives configuration changes, and initial is read only on first composition, so
    // a later change to initial does not reset the field.
    var name by rememberSaveable { mutableStateOf(initial) }
    // A name of only spaces cannot be saved, and "  Food " is saved as "Food".
    FormSheet(
        title = title,
        onDismiss = onDismiss,
        canSave = name.isNotBlank(),
        onSave = { onSave(name.trim()) },
    ) {
        FormSection(footer = "Your own categories appear next to the built-in ones in transactions and budgets.") {
            item {
                // Category names are capped at 40 characters.
                FormTextField(
                    value = name, onValueChange = { name = it.take(40) },
                    label = "Category name",
                )
            }
        }
    }
}
