/*
 * Income and expenses: a card with this month's income, bills, other expenses and what is left
 * (store.cashFlowSummary, in the base currency), then the income and expense lines, each opening a
 * sheet that edits or deletes it. The sheet offers only the categories of the line's direction.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.CashFlowCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CashFlowDirection
import app.ixverix.da780bj88em3tbvi3ddwc.data.CashFlowFrequency
import app.ixverix.da780bj88em3tbvi3ddwc.data.CashFlowItem
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.NavRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/**
 * Shows the summary card, then one section per CashFlowDirection, then at most one sheet. Tapping
 * a line sets editingId and tapping an Add row sets adding. Each sheet clears its own state
 * through the onDismiss it is given.
 */
@Composable
fun CashFlowScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    // The sheet is open for a line's id, or for a new line of a direction.
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var adding by rememberSaveable { mutableStateOf<CashFlowDirection?>(null) }
    // Called on every recomposition rather than remembered, so the totals follow the store's
    // current lines.
    val s = store.cashFlowSummary()

    DetailScaffold("Income & expenses", { nav.back() }) {
        Column(Modifier.card(hero = true), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Left after bills this month", style = WType.sub, color = c.secondary)
            // A surplus below zero, such as -200, is drawn in coral text; zero and above use the
            // normal text colour.
            Text(Fmt.money(s.surplus, store.base), style = WType.hero, color = if (s.surplus.signum() < 0) c.coralText else c.text)
            // The three rows always come in this order, each formatted in the base currency like
            // the surplus.
            listOf("Income" to s.income, "Bills" to s.bills, "Other expenses" to s.otherExpenses).forEach { (label, value) ->
                Row {
                    Text(label, Modifier.weight(1f), style = WType.sub, color = c.secondary)
                    Text(Fmt.money(value, store.base), style = WType.subStrong, color = c.text)
                }
            }
            // The note appears only when at least one line was left out; with a count of 0 nothing
            // is shown.
            if (s.unconvertedCount > 0) {
                Text("${s.unconvertedCount} not included: no exchange rate to ${store.base.name}.", style = WType.caption, color = c.amberText)
            }
        }
        // Sections follow the order of CashFlowDirection.entries, and each one filters the whole
        // list again, keeping the store's order of lines.
        CashFlowDirection.entries.forEach { direction ->
            SectionTitle(direction.label)
            GroupedCard(70.dp) {
                store.cashFlow.filter { it.direction == direction }.forEach { item ->
                    item {
                        NavRow(item.category.icon, item.name, "${item.category.label} · ${item.frequency.label}",
                            Fmt.money(item.amount, item.currency),
                            if (direction == CashFlowDirection.INCOME) Brand.emerald else Brand.coral) { editingId = item.id }
                    }
                }
                // The Add row always comes last in the card and opens a blank sheet for that
                // section's direction.
                item { FormButtonRow("Add ${direction.label.lowercase()}", Icons.Rounded.Add) { adding = direction } }
            }
        }
    }

    // A new line gets a null existing item, so the sheet starts from defaults and shows no Delete
    // row.
    adding?.let { CashFlowSheet(null, it) { adding = null } }
    // The line is looked up by id on each recomposition. If it is gone, for example after Delete,
    // editingId is cleared instead of opening a sheet on stale data.
    editingId?.let { id ->
        val item = store.cashFlow.firstOrNull { it.id == id }
        if (item == null) editingId = null else CashFlowSheet(item, item.direction) { editingId = null }
    }
}

/**
 * With existing null the sheet creates a line, otherwise it edits that line; direction only limits
 * the category choices and the title.
 */
@Composable
private fun CashFlowSheet(existing: CashFlowItem?, direction: CashFlowDirection, onDismiss: () -> Unit) {
    val store = LocalStore.current
    // categories.first() below needs at least one category for the direction, otherwise it throws.
    val categories = CashFlowCategory.categories(direction)
    var name by rememberSaveable { mutableStateOf(existing?.name ?: "") }
    var category by rememberSaveable { mutableStateOf(existing?.category ?: categories.first()) }
    // A new line starts with an empty amount, so Save stays off until something is typed.
    var amount by rememberSaveable { mutableStateOf(existing?.let { Fmt.editAmount(it.amount) } ?: "") }
    var currency by rememberSaveable { mutableStateOf(existing?.currency ?: store.base) }
    var frequency by rememberSaveable { mutableStateOf(existing?.frequency ?: CashFlowFrequency.MONTHLY) }
    // Only a positive parsed number counts: "12.50" gives 12.50, while "0", "-5" or unparsable
    // text give null and keep Save disabled.
    val value = Fmt.parseDecimal(amount)?.takeIf { it.signum() > 0 }

    // On save a new line is built first and then copied, while an existing one is copied, so its
    // id is kept and the upsert replaces it. The name is trimmed only in the copy.
    FormSheet(
        title = if (existing == null) "New ${direction.label.lowercase()}" else "Edit ${direction.label.lowercase()}",
        onDismiss = onDismiss,
        canSave = name.isNotBlank() && value != null,
        onSave = {
            val v = value ?: return@FormSheet
            val base = existing ?: CashFlowItem(name = name, category = category, amount = v, currency = currency, frequency = frequency)
            store.upsertCashFlow(base.copy(name = name.trim(), category = category, amount = v, currency = currency, frequency = frequency))
            onDismiss()
        },
    ) {
        FormSection {
            item { FormTextField(name, { name = it }, "Name") }
            item { FormPicker("Category", categories, category, { it.label }, { it.icon }) { category = it } }
        }
        FormSection("Amount") {
            // The currency can be any CurrencyCode, not only the base; the summary converts it
            // when a rate exists.
            item { FormPicker("Currency", CurrencyCode.entries, currency, { it.name }) { currency = it } }
            item { FormTextField(amount, { amount = it }, "0", currency.name, KeyboardType.Decimal, autoNumberFormat = true) }
            item { FormPicker("How often", CashFlowFrequency.entries, frequency, { it.label }) { frequency = it } }
        }
        // Delete removes the line by id and closes the sheet; the screen's lookup would also clear
        // editingId once the line is gone.
        if (existing != null) FormSection {
            item {
                FormButtonRow("Delete", Icons.Rounded.Delete, Brand.coral) {
                    store.deleteCashFlow(existing.id)
                    onDismiss()
                }
            }
        }
    }
}
