/*
 * Import of a shared bank or mobile-money SMS: consent to read it on this phone, the month's
 * allowance, and one editable draft per message that is saved as an expense, income or bill
 * payment, or skipped. A message that couldn't be read says so and can be filled in by hand.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.SmsDraft
import app.ixverix.da780bj88em3tbvi3ddwc.data.SmsSaveAs
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/**
 * Shows the consent text and button first, then the month's allowance line. After that it shows
 * either an empty state or one card per draft, followed by the save button and the withdraw row.
 * Each return from the scaffold's content lambda ends that pass, so nothing below a gate is
 * composed while it is closed.
 */
@Composable
fun SmsImportScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val text = store.smsPendingText
    // Clears the shared text before going back, so a later visit starts at the empty state. Both
    // the back arrow and a successful save use this.
    val close = { store.smsPendingText = null; nav.back() }
    DetailScaffold("Import from SMS", onBack = close) {
        if (!store.smsConsentGiven) {
            Text("This app reads the messages you share with it, on this phone only, to fill in transactions for you to check. " +
                "Nothing is saved until you tap Save. You can withdraw this in Settings.", style = WType.sub, color = c.secondary)
            PrimaryButton("Allow reading shared messages", Modifier.fillMaxWidth()) { store.giveSmsConsent() }
            return@DetailScaffold
        }
        val left = store.smsLeftThisMonth
        // When left is null the " · N left" part is dropped. For example, used 3 and left 7 reads
        // "3 imported this month · 7 left", and left null reads "3 imported this month".
        Text("${store.smsUsedThisMonth} imported this month" + (left?.let { " · $it left" } ?: ""), style = WType.sub, color = c.secondary)
        if (text == null) {
            EmptyState(Icons.Rounded.Sms, "No message shared", "Share a bank or mobile-money SMS to this app to import it.")
            return@DetailScaffold
        }
        // Keyed on text, the drafts are built once per shared message and survive recomposition. A
        // new shared text rebuilds them and drops any edits. A snapshot state list recomposes when
        // an entry is replaced.
        val drafts = remember(text) { mutableStateListOf(*store.smsDrafts(text).toTypedArray()) }
        // Each card reports an edit as a whole new SmsDraft, which replaces the entry at its
        // index.
        drafts.forEachIndexed { i, d -> SmsDraftCard(d) { drafts[i] = it } }

        // Only drafts with savesSomething count. If two do, the button reads "Save 2 messages"; if
        // none do, it is disabled.
        val count = drafts.count { it.savesSomething }
        PrimaryButton(if (count == 1) "Save 1 message" else "Save $count messages", Modifier.fillMaxWidth(), enabled = count > 0) {
            // toList() hands the store a copy of the drafts. A null result gets the allowance
            // warning, 0 gets "Nothing was saved.", and any other count toasts and closes.
            when (store.saveSmsDrafts(drafts.toList())) {
                null -> store.showToast("That's more than this month's allowance. Skip some messages.", ToastKind.WARNING)
                0 -> store.showToast("Nothing was saved.", ToastKind.WARNING)
                else -> { store.showToast("Imported from SMS"); close() }
            }
        }
        FormSection {
            // This row calls nav.back() directly rather than close, so smsPendingText is left as
            // it is.
            item { FormButtonRow("Withdraw consent", tint = c.coralText) { store.withdrawSmsConsent(); nav.back() } }
        }
    }
}

/** One message: unreadable ones say why; readable ones can be corrected. */
@Composable
private fun SmsDraftCard(d: SmsDraft, onChange: (SmsDraft) -> Unit) {
    // The store supplies the category list and the matched-bill lookup.
    val store = LocalStore.current
    if (d.isUnreadable) {
        FormSection("Couldn't read this message", footer = d.unreadableReason) {
            item { Text(d.raw, Modifier.padding(16.dp), style = WType.foot, color = W.c.secondary) }
            item {
                FormButtonRow("Fill in by hand", Icons.Rounded.Edit) {
                    // The replacement draft is marked manual, with a blank name, today's date and
                    // Expense as its starting choice.
                    onChange(d.copy(manual = true, title = "", date = DateUtil.now(), saveAs = SmsSaveAs.EXPENSE))
                }
            }
        }
        return
    }
    // The typed text is held here, keyed on d.id, so it persists while each edit replaces d with a
    // copy. It resets only when another draft takes this card. It starts from Fmt.editAmount, or
    // empty when the draft has no amount.
    var amount by remember(d.id) { mutableStateOf(d.amount?.let(Fmt::editAmount).orEmpty()) }
    // Drafts without parsed data, such as ones filled in by hand, get the fixed heading.
    val heading = d.parsed?.let { it.source.label + " · " + it.kind.label } ?: "Filled in by hand"
    val footer = if (d.duplicate) "Already recorded, so it's skipped." else null
    FormSection(heading, footer = footer, error = d.problem) {
        item { Text(d.raw, Modifier.padding(16.dp), style = WType.foot, color = W.c.secondary) }
        item {
            FormPicker("Save as", SmsSaveAs.entries, d.saveAs, { it.label }) { to ->
                // Income and spending have their own categories.
                val keep = (to == SmsSaveAs.INCOME) == (d.saveAs == SmsSaveAs.INCOME)
                // keep is true when the switch stays on the same side of income versus spending,
                // and categoryID carries over. Expense to Income resets it to "other_income";
                // Income to any other choice resets it to "other".
                onChange(d.copy(saveAs = to, categoryID = if (keep) d.categoryID else if (to == SmsSaveAs.INCOME) "other_income" else "other"))
            }
        }
        // A skipped draft shows only its raw text plus any bill or fee toggles below.
        if (d.saveAs != SmsSaveAs.SKIP) {
            item { FormTextField(d.title, { onChange(d.copy(title = it)) }, "Name") }
            item {
                // Each keystroke updates the local text and stores Fmt.parseDecimal of it on the
                // draft. The currency label is fixed at KES.
                FormTextField(amount, { amount = it; onChange(d.copy(amount = Fmt.parseDecimal(it))) }, "Amount",
                    trailing = "KES", keyboardType = KeyboardType.Decimal, numberOnly = true)
            }
            // A draft without a date shows today. maximum keeps dates after now from being picked.
            item { FormDateRow("Date", d.date ?: DateUtil.now(), { onChange(d.copy(date = it)) }, maximum = DateUtil.now()) }
            val kind = if (d.saveAs == SmsSaveAs.INCOME) TxnKind.INCOME else TxnKind.EXPENSE
            // Income drafts list INCOME categories; every other choice lists EXPENSE ones.
            val categories = store.categories.filter { it.kind == kind }
            item {
                // When categoryID matches none of the listed categories, the first one is shown.
                // This needs at least one category of that kind.
                FormPicker("Category", categories, categories.firstOrNull { it.id == d.categoryID } ?: categories.first(),
                    { it.name }) { onChange(d.copy(categoryID = it.id)) }
            }
        }
        // The bill toggle appears only when billMatchID is set and store.bill finds that bill.
        d.billMatchID?.let(store::bill)?.let { bill ->
            item { FormToggle("Record as payment of ${bill.name}", d.recordAsBillPayment, { onChange(d.copy(recordAsBillPayment = it)) }) }
        }
        // The fee toggle appears only when a fee was read, and shows that fee as its subtitle.
        d.fee?.let { fee ->
            item { FormToggle("Include the fee", d.includeFee, { onChange(d.copy(includeFee = it)) }, subtitle = Fmt.plainAmount(fee)) }
        }
    }
}
