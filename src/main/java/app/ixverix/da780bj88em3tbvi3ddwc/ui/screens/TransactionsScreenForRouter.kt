/*
 * Renders one month of transactions: a summary card, filter chips, a search field and the matching
 * transactions split into day sections. Month, filter, search text and selection live in
 * rememberSaveable holders, so they survive configuration changes. On each recomposition the
 * month's transactions are read from the store, narrowed by the chosen chip and then by the search
 * text, and grouped by day. The summary card is computed separately from all of the store's
 * transactions and recurring bills. TransactionItem draws each row and writes the tapped
 * transaction's id into the shared selectedId holder.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetMath
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TransactionSource
import app.ixverix.da780bj88em3tbvi3ddwc.data.TransactionType
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.*
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.LocalWColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import java.math.BigDecimal
import java.time.YearMonth

@Composable
fun TransactionsScreen() {
    val store = LocalWealthStore.current
    val colors = LocalWColors.current
    val now = YearMonth.now()
    // The month is kept as its BudgetMath key, starting at the current month, and is parsed back
    // into a month on every recomposition below.
    val monthKeyState = rememberSaveable { mutableStateOf(BudgetMath.key(now)) }
    val filterState = rememberSaveable { mutableStateOf(TxnFilter.All) }
    val searchState = rememberSaveable { mutableStateOf("") }
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val sheetOpen = rememberSaveable { mutableStateOf(false) }
    val filterOpen = rememberSaveable { mutableStateOf(false) }

    val month = BudgetMath.parseKey(monthKeyState.value)
    val allMonth = store.transactions(month)
    // Two filters run in sequence, the chip filter first and then the search. A transaction is
    // shown only if it passes both.
    val filtered = allMonth
        .filter { transaction ->
            when (filterState.value) {
                TxnFilter.All -> true
                TxnFilter.MoneyIn -> transaction.type == TransactionType.Income
                // Spending uses the transaction's own isSpending flag rather than its type, so it
                // is not simply the complement of MoneyIn.
                TxnFilter.Spending -> transaction.isSpending
                TxnFilter.Bills -> transaction.source == TransactionSource.Bill
            }
        }
        .filter { transaction ->
            val q = searchState.value.trim().lowercase()
            q.isEmpty() ||
                transaction.title.lowercase().contains(q) ||
                transaction.category.lowercase().contains(q) ||
                transaction.notes.lowercase().contains(q)
        }
    // The totals cover the whole month rather than the filtered list, so changing the chip or the
    // search text never changes the summary card.
    val summary = BudgetMath.summaryForMonth(store.transactions, store.recurringBills, month)

    DetailScaffold(title = "Transactions") {
        MonthSwitcher(month!!, { monthKeyState.value = BudgetMath.key(it) })

        Column(
            modifier = Modifier.card(elevated = true),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Money in", style = WType.caption, color = colors.secondary)
                    Text(
                        Fmt.money(summary.income, store.base, roundWhole = true),
                        style = WType.title2,
                        color = colors.positive
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Spent", style = WType.caption, color = colors.secondary)
                    Text(
                        Fmt.money(summary.totalSpent, store.base, roundWhole = true),
                        style = WType.title2,
                        color = colors.text
                    )
                }
            }
            // Net is income minus spent, shown as a sign followed by the absolute amount, and zero
            // counts as positive. For example, income 1200 and spent 1500 give −300, shown as "Net
            // −" with 300 formatted, in the coral colour.
            val net = summary.income.subtract(summary.totalSpent)
            Text(
                text = "Net ${if (net.signum() >= 0) "+" else "−"}${Fmt.money(net.abs(), store.base)} · in ${store.base.name}",
                style = WType.sub,
                color = if (net.signum() >= 0) colors.positive else colors.coralText
            )
            // Names the currencies that were converted into the base currency. The date note is
            // added only when the summary carries an oldest rate date.
            if (summary.convertedFrom.isNotEmpty()) {
                val names = summary.convertedFrom.joinToString(", ") { it.name }
                val dateNote = summary.oldestRateDate?.let { " (oldest from ${Fmt.mediumDate(it)})" }.orEmpty()
                NoteLine("Includes $names converted at your saved rates$dateNote.")
            }
            if (summary.unconverted.isNotEmpty()) {
                // Unconverted transactions are summed per currency and formatted in that currency.
                // For example, two EUR entries of 10 and 5 become a single entry for 15 in EUR.
                val groups = summary.unconverted.groupBy { it.currency }.map { (currency, txns) ->
                    Fmt.money(txns.fold(BigDecimal.ZERO) { a, t -> a.add(t.amount) }, currency)
                }
                NoteLine(
                    "Not converted, not in these totals: ${groups.joinToString(", ")}. Add a dated rate in Profile to include it.",
                    colors.amberText
                )
            }
            Text(
                "Bill payments appear here once as linked expenses.",
                style = WType.caption,
                color = colors.secondary
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // There is one chip per TxnFilter entry, in declaration order, and a chip shows as
            // selected when it matches the current filter value.
            TxnFilter.entries.forEach { filter ->
                Chip(filter.label, filterState.value == filter) { filterState.value = filter }
            }
        }

        SearchField(
            searchState.value,
            { searchState.value = it },
            "Search title, category or notes"
        )

        // The empty state separates a month with no records at all from a month whose records were
        // all removed by the filter or the search.
        if (filtered.isEmpty()) {
            EmptyState(
                icon = Icons.Rounded.SwapVert,
                title = if (allMonth.isEmpty()) "Nothing recorded in ${monthLabel(month)}" else "No matches",
                message = if (allMonth.isEmpty())
                    "Add income or spending, import a receipt, or record a bill payment. Totals and budgets come only from these records."
                else
                    "Try another filter or search."
            )
        } else {
            // groupBy keeps the order in which days first appear, so sections follow the order
            // store.transactions returns and are not sorted here. Each section is titled with its
            // day's date.
            val grouped = filtered.groupBy { DateUtil.startOfDay(it.date) }
            grouped.forEach { (day, txns) ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    SectionTitle(Fmt.mediumDate(day))
                    GroupedCard(dividerInset = 70.dp) {
                        // Every row receives the same selectedId holder, so a tap on any row
                        // writes into this screen's state.
                        txns.forEach { txn -> item { TransactionItem(txn, selectedId) } }
                    }
                }
            }
        }
    }
}

// A single transaction row; tapping it selects the transaction.
@Composable
private fun TransactionItem(
    transaction: Transaction,
    selectedId: MutableState<String?>
) {
    val router = LocalRouter.current
    val colors = LocalWColors.current

    // Tapping anywhere on the row stores this transaction's id in selectedId, and
    // animateContentSize animates changes in the row's size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { selectedId.value = transaction.id }
            .padding(vertical = 10.dp)
            .animateContentSize(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The tile icon is looked up from the transaction's category string.
        IosTile(category(transaction.category).icon)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    transaction.title,
                    style = WType.body.copy(fontWeight = FontWeight.Medium),
                    color = colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A Bill pill marks bill payments next to the title, whether or not they link to a
                // recurring bill.
                if (transaction.source == TransactionSource.Bill) Pill("Bill")
            }
            Text(
                sourceLine(transaction),
                style = WType.caption,
                color = colors.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // For foreign transactions the amount is repeated in the transaction's own currency.
            if (transaction.isForeign) {
                Text(
                    "Local ${Fmt.money(transaction.amount, transaction.currency)} · saved before currency changes",
                    style = WType.caption,
                    color = Color(0xFF0A3D61)
                )
            }
            if (transaction.notes.isNotEmpty()) {
                Text(
                    transaction.notes,
                    style = WType.subFootnote,
                    color = colors.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The link appears only for bill payments linked to a recurring bill. It switches the
            // router to the Bills tab without passing the bill id.
            if (transaction.source == TransactionSource.Bill && transaction.recurringBillId != null) {
                TextAction(
                    "View bill",
                    compact = true,
                    modifier = Modifier.padding(top = 4.dp),
                    onClick = { router.selectedTab = Tab.Bills }
                )
            }
        }
        // Income gets a plus sign and the positive colour. Every other type gets a minus sign in
        // front of the unsigned amount.
        Text(
            text = "${if (transaction.type == TransactionType.Income) "+" else "−"}${Fmt.money(transaction.amount, transaction.currency)}",
            style = WType.body.copy(fontWeight = FontWeight.SemiBold),
            color = if (transaction.type == TransactionType.Income) colors.positive else colors.text
        )
    }
}

/**
 * Joins the source enum's name, a middle dot and the time of day formatted by DateUtil.time.
 */
private fun sourceLine(transaction: Transaction): String =
    transaction.source.name + " · " + DateUtil.time.format(transaction.date)
