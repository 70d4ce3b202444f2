/*
 * Renders the monthly budget screen: a month switcher picks a YearMonth, the store's budget
 * summary for that month is read once per composition, and the section draws a hero ring, budgeted
 * and unbudgeted category rows, a list of expense categories still without a budget, transactions
 * that could not be converted, a custom-category manager and a link to transactions. Rows and
 * buttons only set saveable state (a category id or a flag), and the sheets and dialog drawn after
 * the main column react to that state, write through the store, then clear it. BudgetRow draws one
 * CategorySpend, BudgetSheet edits one category's amount and rollover from the shown month, and
 * ThresholdSheet edits the warn and alert percentages while keeping alert at or above warn.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetLevel
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetMath
import app.ixverix.da780bj88em3tbvi3ddwc.data.CategorySpend
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormStepper
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.NavRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.ProgressBar
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Ring
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

import java.time.YearMonth

/**
 * Builds the whole budget section from the store and navigation locals; every sheet or dialog is
 * opened by setting one of the saveable state values below and closed by resetting it to null or
 * false.
 */
@Composable
fun BudgetSection() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    // The selected month is kept as the string from BudgetMath.key so it lives in saved state; the
    // next line turns it back into a YearMonth and falls back to the current month when the key
    // does not parse.
    var monthKey by rememberSaveable { mutableStateOf(BudgetMath.key(BudgetMath.monthOf(DateUtil.now()))) }
    val month = BudgetMath.parse(monthKey) ?: YearMonth.now()
    // Each of these holds a category id or a flag rather than an object, so a non-null or true
    // value means "show this sheet" and survives recreation.
    var sheetCategoryId by rememberSaveable { mutableStateOf<String?>(null) }
    var showThresholds by rememberSaveable { mutableStateOf(false) }
    var showNewCategory by rememberSaveable { mutableStateOf(false) }
    var renameCategoryId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteCategoryId by rememberSaveable { mutableStateOf<String?>(null) }

    val summary = store.budgetSummary(month)
    // Budgeted rows are ordered by fraction used, highest first, so a category at 120% is listed
    // above one at 40%.
    val budgeted = summary.budgeted.sortedByDescending { it.fraction }
    // Keeps only rows with no budget set but some spending this month, largest spend first; rows
    // with a budget and no spending appear only in the budgeted list.
    val unbudgeted = summary.rows.filter { (it.budget?.isSet != true) && it.spent.signum() > 0 }
        .sortedByDescending { it.spent }
    val warnPct = store.data.settings.budgetWarnPercent
    val alertPct = store.data.settings.budgetAlertPercent

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        MonthSwitcher(month, { monthKey = BudgetMath.key(it) })

        // Hero ring
        val ringFraction = if (summary.totalAvailable.signum() > 0) {
            // Ring fraction is budgeted spending over the total available, e.g. 450 spent of 600
            // gives 0.75; with nothing available it stays 0.0 so there is no division by zero.
            summary.budgetedSpent.toDouble() / summary.totalAvailable.toDouble()
        } else 0.0
        // The level gets a "has budget" flag that is false when nothing is available, so an empty
        // month is not coloured as a warning.
        val ringColor = budgetColor(
            BudgetMath.levelFor(ringFraction, summary.totalAvailable.signum() > 0, warnPct, alertPct)
        )
        Row(
            modifier = Modifier.card(hero = true),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The centre shows a dash instead of 0% when no budget exists, since a percentage of
            // nothing would mislead.
            Ring(progress = ringFraction, color = ringColor, size = 86.dp, stroke = 9.dp) {
                Text(
                    if (summary.totalAvailable.signum() > 0) Fmt.percent(ringFraction) else "—",
                    style = WType.headline,
                    color = c.text,
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Spent of budget", style = WType.caption, color = c.secondary)
                Text(Fmt.money(summary.budgetedSpent, store.base), style = WType.title2, color = c.text)
                // The difference is shown as an absolute amount with "left" or "over", e.g. 600
                // available and 650 spent gives "of 600 · 50 over"; the colour below turns coral
                // in that same overspent case.
                val right = if (summary.totalAvailable.signum() > 0)
                    "of ${Fmt.money(summary.totalAvailable, store.base)} · " +
                        "${Fmt.money((summary.totalAvailable - summary.budgetedSpent).abs(), store.base)} " +
                        if (summary.totalAvailable >= summary.budgetedSpent) "left" else "over"
                else "No budgets set for ${monthLabel(month)}"
                Text(
                    right,
                    style = WType.foot,
                    color = if (summary.totalAvailable < summary.budgetedSpent) c.coralText else c.secondary,
                )
                // Total spending across all categories, budgeted or not, so the user can compare
                // it with the budgeted figure above.
                Text(
                    "All spending: ${Fmt.money(summary.totalSpent, store.base)}",
                    style = WType.foot, color = c.secondary,
                )
            }
        }

        // Lists the currencies that were converted into the base currency, and appends the oldest
        // rate date only when the summary provides one.
        if (summary.convertedFrom.isNotEmpty()) {
            NoteLine(
                "Includes ${summary.convertedFrom.joinToString(", ") { it.name }} spending converted at your saved rates" +
                    (summary.oldestRateDate?.let { ", oldest from ${Fmt.mediumDate(it)}" } ?: "") + ".",
            )
        }

        // Budgeted categories
        SectionTitle("Category budgets", action = "Alerts at $warnPct% and $alertPct%")
        if (budgeted.isEmpty()) {
            EmptyState(
                icon = Icons.Rounded.PieChart,
                title = "No category budgets yet",
                message = "Set a monthly amount for groceries, transport or any category. Spending is counted from your recorded transactions.",
            )
        } else {
            GroupedCard(contentPadding = 16.dp) {
                // Tapping a row stores its category id, which opens BudgetSheet for that category
                // and the shown month.
                budgeted.forEach { row -> item { BudgetRow(row) { sheetCategoryId = row.category.id } } }
            }
        }

        // Unbudgeted spending this month
        if (unbudgeted.isNotEmpty()) {
            SectionTitle("Spending without a budget")
            GroupedCard(contentPadding = 16.dp) {
                // Uses the same row layout; since these rows have no set budget, BudgetRow shows
                // the "tap to set one" label and no progress bar.
                unbudgeted.forEach { row -> item { BudgetRow(row) { sheetCategoryId = row.category.id } } }
            }
        }

        // Add budget for another category
        val unused = store.categories.filter { cat ->
            cat.kind == TxnKind.EXPENSE && summary.rows.none { it.category.id == cat.id && (it.budget?.isSet == true || it.spent.signum() > 0) }
        }
        // Offers only expense categories that have no row with a set budget and no positive
        // spending this month, so a category never appears both here and in the lists above.
        if (unused.isNotEmpty()) {
            SectionTitle("Add a budget")
            GroupedCard(contentPadding = 70.dp) {
                unused.forEach { cat ->
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { sheetCategoryId = cat.id }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            IconTile(categoryIcon(cat.id), categoryTint(cat.id), size = 38.dp)
                            Text(cat.name, style = WType.body, color = c.text, modifier = Modifier.weight(1f))
                            // Custom categories get a badge so they can be told apart from the
                            // built-in ones.
                            if (cat.isCustom == true) Badge("Yours", tint = Brand.violet)
                            Text("Set", style = WType.subStrong, color = c.link)
                        }
                    }
                }
            }
        }

        // Unconverted spending — surfaced, never hidden
        if (summary.unconverted.isNotEmpty()) {
            SectionTitle("Not converted")
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "This spending has no dated rate to ${store.base.name}, so it isn't added to any budget.",
                    style = WType.foot, color = c.amberText,
                )
                // Unconverted transactions are listed newest first and shown in their own
                // currency, because they have no rate into the base currency.
                summary.unconverted.sortedByDescending { it.date }.forEach { tx ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(tx.title, style = WType.subStrong, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(store.categoryName(tx.categoryID) + " · " + Fmt.shortDate(tx.date), style = WType.caption, color = c.secondary)
                        }
                        Text(Fmt.money(tx.amount, tx.currency), style = WType.moneyRow, color = c.text)
                    }
                }
            }
        }

        // Custom categories manager
        val mine = store.data.customCategories.filter { it.kind == TxnKind.EXPENSE }
        // The manager lists only custom expense categories; built-in ones cannot be renamed or
        // deleted from here.
        SectionTitle("Your categories")
        GroupedCard(contentPadding = 16.dp) {
            mine.forEach { cat ->
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(cat.name, style = WType.body, color = c.text, modifier = Modifier.weight(1f))
                        // Menu actions only record the category id; the rename sheet or delete
                        // dialog further down is drawn from that id.
                        OverflowMenu(
                            listOf(
                                MenuAction("Rename", Icons.Rounded.Edit) { renameCategoryId = cat.id },
                                MenuAction("Delete", Icons.Rounded.Delete, destructive = true) { deleteCategoryId = cat.id },
                            ),
                            label = "Options for ${cat.name}",
                        )
                    }
                }
            }
            item { FormButtonRow("Add category", icon = Icons.Rounded.Add) { showNewCategory = true } }
            item {
                // The label shows the thresholds currently saved in settings, not any unsaved
                // edits in the sheet.
                FormButtonRow(
                    "Alert thresholds (${warnPct}% / ${alertPct}%)",
                    icon = Icons.Rounded.NotificationsActive,
                ) { showThresholds = true }
            }
        }

        GroupedCard {
            item {
                // The count includes every transaction dated in the shown month, income as well as
                // spending.
                NavRow(
                    icon = Icons.Rounded.SwapVert,
                    title = "Transactions",
                    subtitle = "Income and spending behind these numbers",
                    value = store.transactions.count { BudgetMath.monthOf(it.date) == month }.toString(),
                    tint = Brand.emerald,
                ) { nav.push("transactions") }
            }
        }

        NoteLine("Budgets are in ${store.base.name}. Bill payments count once, through their linked expense.")
    }

    // Sheets are composed after the column, and each receives the month currently shown, so a
    // budget saved there starts from that month.
    sheetCategoryId?.let { catId ->
        BudgetSheet(catId, month, onDismiss = { sheetCategoryId = null })
    }
    if (showThresholds) {
        ThresholdSheet(warnPct, alertPct, onDismiss = { showThresholds = false })
    }
    if (showNewCategory) {
        // New categories from this screen are always created as expenses and the sheet closes
        // right after saving.
        CategoryNameSheet(
            title = "New category",
            initial = "",
            onDismiss = { showNewCategory = false },
            onSave = {
                store.addCategory(it, TxnKind.EXPENSE)
                showNewCategory = false
            },
        )
    }
    // The category is looked up again on every composition; if it is no longer among the custom
    // categories, the id is cleared instead of opening a sheet with a missing name.
    renameCategoryId?.let { id ->
        val cat = store.data.customCategories.firstOrNull { it.id == id }
        if (cat == null) renameCategoryId = null
        else CategoryNameSheet(
            title = "Rename category", initial = cat.name,
            onDismiss = { renameCategoryId = null },
            onSave = { store.renameCategory(id, it); renameCategoryId = null },
        )
    }
    // onConfirm does not reset the id itself; the null check below clears it once the category is
    // no longer listed among the custom categories.
    deleteCategoryId?.let { id ->
        val cat = store.data.customCategories.firstOrNull { it.id == id }
        if (cat == null) deleteCategoryId = null
        else ConfirmDialog(
            title = "Delete ${cat.name}?",
            message = "Its transactions move to Other so nothing disappears from your totals. Its budget is removed.",
            confirm = "Delete",
            onConfirm = { store.deleteCategory(id) },
            onDismiss = { deleteCategoryId = null },
        )
    }
}

/**
 * Draws one category line: icon, name, a left/over label coloured by level, spent and budget
 * amounts, a progress bar for set budgets, and an optional line for rollover and foreign-currency
 * parts.
 */
@Composable
private fun BudgetRow(row: CategorySpend, onClick: () -> Unit) {
    val store = LocalStore.current
    val c = W.c
    val tint = budgetColor(row.level)
    Column(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTile(categoryIcon(row.category.id), categoryTint(row.category.id), size = 36.dp)
            Column(Modifier.weight(1f)) {
                Text(row.category.name, style = WType.bodyMedium, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val remaining = row.remaining
                // With a budget set, a negative remainder is shown as its absolute value with
                // "over", e.g. remaining -12.50 reads "12.50 over"; without a budget the label
                // invites the user to set one.
                val label = if (row.budget?.isSet == true) {
                    if (remaining.signum() >= 0) "${Fmt.money(remaining, store.base)} left"
                    else "${Fmt.money(remaining.abs(), store.base)} over"
                } else "No budget · tap to set one"
                Text(
                    label,
                    style = WType.foot,
                    color = when (row.level) {
                        BudgetLevel.OVER -> c.coralText
                        BudgetLevel.WARNING -> c.amberText
                        else -> c.secondary
                    },
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(Fmt.money(row.spent, store.base), style = WType.moneyRow, color = c.text)
                // The "of available · percent" line is shown only when a budget is set, because
                // the fraction has no meaning otherwise.
                if (row.budget?.isSet == true) {
                    Text(
                        "of ${Fmt.money(row.available, store.base)} · ${Fmt.percent(row.fraction)}",
                        style = WType.caption, color = c.secondary,
                    )
                }
            }
        }
        if (row.budget?.isSet == true) {
            ProgressBar(fraction = row.fraction, color = tint, height = 8.dp)
        }
        // Collects optional notes that are joined with a dot; an empty list hides the line
        // entirely.
        val extras = buildList {
            if (row.carry.signum() != 0) {
                // The sign is taken from carry while the amount is its absolute value, e.g. carry
                // -20 becomes "−20 rolled over".
                val sign = if (row.carry.signum() > 0) "+" else "−"
                add("$sign${Fmt.money(row.carry.abs(), store.base)} rolled over")
            }
            // Only amounts originally in currencies other than the base one are listed, since
            // base-currency spending is already in the totals.
            val others = row.originals.filterKeys { it != store.base }
            if (others.isNotEmpty()) {
                add("includes " + others.entries.joinToString(", ") { Fmt.money(it.value, it.key) })
            }
        }
        if (extras.isNotEmpty()) {
            Text(extras.joinToString(" · "), style = WType.caption, color = c.secondary)
        }
    }
}

/**
 * Edits the budget for one category: the amount field and rollover toggle start from the stored
 * budget if one exists, and saving sends both to the store together with the month shown.
 */
@Composable
private fun BudgetSheet(categoryId: String, month: YearMonth, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val existing = store.budgetFor(categoryId)
    var amountText by rememberSaveable {
        mutableStateOf(existing?.amount?.let { Fmt.editAmount(it) } ?: "")
    }
    var rollover by rememberSaveable { mutableStateOf(existing?.rollover ?: false) }
    // A blank field counts as zero, text that does not parse gives null, and null blocks saving.
    val parsed = Fmt.parseDecimal(amountText) ?: if (amountText.isBlank()) java.math.BigDecimal.ZERO else null
    val title = store.categoryName(categoryId)
    // Adds a "running since" note only when the stored budget began in an earlier month than the
    // one shown.
    val started = existing?.startMonth
        ?.let { BudgetMath.parse(it) }
        ?.takeIf { it < month }
        ?.let { " (already running since ${monthLabel(it)})" }
        .orEmpty()
    // The button reads "Remove" for zero on an existing budget, and saving is allowed for any
    // positive amount or for zero on an existing budget; zero on a new budget or a negative number
    // cannot be saved. When saving is possible, parsed is never null, so the ZERO fallback in
    // onSave is not reached.
    FormSheet(
        title = title,
        onDismiss = onDismiss,
        saveLabel = if (parsed != null && parsed.signum() == 0 && existing != null) "Remove" else "Save",
        canSave = parsed != null && parsed.signum() >= 0 && (parsed.signum() > 0 || existing != null),
        onSave = {
            store.setBudget(categoryId, parsed ?: java.math.BigDecimal.ZERO, rollover, month)
            onDismiss()
        },
    ) {
        FormSection(
            "Monthly budget",
            "In ${store.base.name}. Starts from ${monthLabel(month)}$started. Enter 0 to remove it.",
        ) {
            item {
                FormTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    label = "0",
                    trailing = store.base.name,
                    keyboardType = KeyboardType.Decimal,
                    autoFocus = true,
                )
            }
        }
        // The toggle value is stored with the amount on save; the footer describes both directions
        // of the carry.
        FormSection(footer = "Unspent money is added to next month; overspending is taken off it.") {
            item { FormToggle("Roll over to next month", rollover, { rollover = it }) }
        }
    }
}

/**
 * Edits the two alert percentages: the warn level steps within 10..150 and the alert level from
 * the current warn level up to 200, and the thresholds are saved to the store only when the user
 * confirms.
 */
@Composable
private fun ThresholdSheet(warn: Int, alert: Int, onDismiss: () -> Unit) {
    val store = LocalStore.current
    // Both values are seeded from the arguments once and then kept in saved state, so later
    // argument changes do not reset an edit in progress.
    var warnState by rememberSaveable { mutableStateOf(warn) }
    var alertState by rememberSaveable { mutableStateOf(alert) }
    FormSheet(
        title = "Budget alerts",
        onDismiss = onDismiss,
        canSave = alertState >= warnState,
        onSave = {
            store.setBudgetThresholds(warnState, alertState)
            onDismiss()
        },
    ) {
        FormSection(footer = "Bars turn amber at the first level and coral at the second.") {
            item {
                FormStepper(
                    title = "Warn at $warnState%",
                    value = warnState,
                    range = 10..150,
                    onChange = { warnState = it; if (alertState < warnState) alertState = warnState },
                )
            }
            item {
                // The alert stepper's lower bound follows the current warn value, which keeps
                // alert at or above warn while editing; canSave repeats the same check.
                FormStepper(
                    title = "Over at $alertState%",
                    value = alertState,
                    range = warnState..200,
                    onChange = { alertState = it },
                )
            }
        }
    }
}
