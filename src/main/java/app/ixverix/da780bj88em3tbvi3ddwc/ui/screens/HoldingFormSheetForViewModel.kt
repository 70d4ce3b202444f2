/*
 * Provides the add/edit sheet for one holding in a given group, plus the slider that sets the
 * owner's share. HoldingFormSheet seeds remembered fields from the existing holding or from
 * defaults and shows sections that vary by group. On save it checks the amount and, for
 * receivables, the debtor, then builds a Holding for vm.upsertHolding and closes. ShareSlider
 * reads and writes the MutableFloatState that the form owns, so the saved share is whatever the
 * slider last set.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.getIcon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors

/**
 * Every field is seeded only once through remember, so later changes to holding or group while the
 * sheet is open do not reset what the user typed. Validation failures show a toast and leave the
 * sheet open.
 */
@Composable
private fun HoldingFormSheet(vm: WealthViewModel, group: HoldingGroup, holding: Holding?, onClose: () -> Unit) {
    val colors = LocalWColors.current
    val existing = holding
    // New holdings start with the first kind that HoldingKind.kinds lists for this group.
    var kind by remember { mutableStateOf(existing?.kind ?: HoldingKind.kinds(group).first()) }
    var name by remember { mutableStateOf(existing?.name ?: "") }
    // One text field serves two purposes: for receivables it holds the debtor's name, and for
    // other groups it holds the institution or description.
    var description by remember { mutableStateOf(if (group == HoldingGroup.RECEIVABLE) existing?.debtorName.orEmpty() else existing?.institution.orEmpty()) }
    // Picks which history entry type prefills the amount, so liabilities show their outstanding
    // balance rather than a current value.
    val valueType = if (group == HoldingGroup.LIABILITY) ValueType.OUTSTANDING else ValueType.CURRENT
    val valueLabel = when (group) { HoldingGroup.RECEIVABLE -> "Amount owed"; HoldingGroup.LIABILITY -> "Outstanding balance (today)"; else -> "Current value" }
    val valueHint = when (group) {
        HoldingGroup.RECEIVABLE -> ""
        HoldingGroup.LIABILITY -> "Your booked loan balance. Projected balances later use a repayment schedule."
        HoldingGroup.REAL_ESTATE -> "Linked property figures are used automatically."
        HoldingGroup.INVESTMENT -> "Update whenever you like. History is kept automatically."
        else -> "Update anytime. History is kept automatically."
    }
    // Prefills from the first history entry of the matching type that vm.history returns,
    // formatted for editing. It stays empty for new holdings or when no such entry exists.
    var amount by remember { mutableStateOf(existing?.let { h -> vm.history(h).firstOrNull { it.type == valueType }?.let { Formatting.amountInput(it.amountMinor) } }.orEmpty()) }
    // Currency falls back from the holding's own currency to the household default, then to USD.
    var currency by remember { mutableStateOf(existing?.currency ?: (vm.currentHousehold()?.defaultCurrency ?: CurrencyCode.USD)) }
    var date by remember { mutableLongStateOf(existing?.valuedOn ?: Formatting.now()) }
    var owner by remember { mutableStateOf(existing?.ownerScope ?: OwnerScope.SELF) }
    var childName by remember { mutableStateOf(existing?.childName.orEmpty()) }
    // Kept as a MutableFloatState object instead of a delegated var so ShareSlider can write to it
    // directly. It defaults to 100 percent.
    val share = remember { mutableFloatStateOf((existing?.ownerSharePercent ?: 100.0).toFloat()) }
    var rate by remember { mutableStateOf(existing?.interestRate?.toString().orEmpty()) }
    // The repayment toggle starts on only when the existing holding already has an expected
    // repayment date.
    var expectedRepayment by remember { mutableStateOf(existing?.expectedRepaymentDate != null) }
    // With no stored date, the picker defaults to 30 days from now, which is now plus oneDay
    // multiplied by 30.
    var expectedBy by remember { mutableLongStateOf(existing?.expectedRepaymentDate ?: (Formatting.now() + Formatting.oneDay * 30)) }
    var notes by remember { mutableStateOf(existing?.notes.orEmpty()) }
    // The title drops the last character of the group label and lowercases it, so a label such as
    // "Investments" becomes "Add investment".
    FormSheet(
        title = if (existing == null) "Add ${group.label.dropLast(1).lowercase()}" else "Edit",
        onCancel = onClose,
        onSave = {
            val state = vm.state.value
            val amountMinor = Formatting.parseAmount(amount)
            if (amountMinor == null) vm.toast(if (group == HoldingGroup.LIABILITY) "Enter the outstanding balance" else "Enter an amount")
            else if (group == HoldingGroup.RECEIVABLE && description.isBlank()) vm.toast("Who owes you?")
            else {
                // A blank name is filled in per group: "Loan to" plus the debtor for receivables,
                // the linked debt's name or "Liability" for liabilities, and otherwise the kind's
                // label.
                val localName = name.trim()
                val finalName = when {
                    localName.isNotEmpty() -> localName
                    group == HoldingGroup.RECEIVABLE -> "Loan to ${description.trim()}"
                    // Looks up the debt whose holdingId matches this holding, so an unnamed
                    // liability keeps the name of its debt.
                    group == HoldingGroup.LIABILITY -> state.debts.find { it.holdingId == existing?.id }?.name ?: "Liability"
                    else -> kind.label
                }
                // New holdings are passed with an empty id and a null existing value. The
                // institution is kept for every group except receivables, and the debtor only for receivables.
                // Receivables always get a 100 percent share. A rate that does not parse becomes
                // null, and the repayment date is saved only when the group is a receivable and
                // the toggle is on.
                vm.upsertHolding(existing, Holding(
                    id = existing?.id ?: "", householdId = state.currentHouseholdId, group = group, kind = kind,
                    name = finalName.trim(), institution = description.takeIf { group != HoldingGroup.RECEIVABLE }?.trim(),
                    debtorName = if (group == HoldingGroup.RECEIVABLE) description.trim() else null,
                    currentValueMinor = amountMinor, currency = currency,
                    valuedOn = date, updatedAt = Formatting.now(),
                    ownerScope = owner, childName = childName.takeIf { owner == OwnerScope.CHILD && it.isNotBlank() },
                    ownerSharePercent = if (group == HoldingGroup.RECEIVABLE) 100.0 else share.floatValue.toDouble(),
                    interestRate = rate.toDoubleOrNull(),
                    expectedRepaymentDate = if (group == HoldingGroup.RECEIVABLE && expectedRepayment) expectedBy else null,
                    notes = notes.trim().takeIf { it.isNotEmpty() },
                ))
                // Closes only after a successful upsert call.
                onClose()
            }
        },
    ) {
        // Type choices come from HoldingKind.kinds for this group. The second field's label
        // changes for receivables to match its use as the debtor's name.
        FormSection("Details", content = {
            item { FormPicker("Type", HoldingKind.kinds(group), kind, { it.label }, icon = { it.getIcon() }, onSelect = { kind = it }) }
            item { FormTextField(name, { name = it }, if (group == HoldingGroup.RECEIVABLE) "What for?" else "Name") }
            item { FormTextField(description, { description = it }, if (group == HoldingGroup.RECEIVABLE) "Who owes you?" else "Institution / description") }
        })
        // The section title and hint come from the group-specific valueLabel and valueHint chosen
        // above.
        FormSection(valueLabel, valueHint, content = {
            item { FormPicker("Currency", CurrencyCode.entries, currency, { it.name + " · " + it.currencyName }, onSelect = { currency = it }) }
            item { FormTextField(amount, { amount = it }, valueLabel, keyboardType = KeyboardType.Decimal, monospaced = true, alignEnd = true) }
            item { FormDateRow(if (group == HoldingGroup.LIABILITY) "Balance as of" else "Valued on", date, { date = it }) }
        })
        // Ownership is hidden for receivables, which matches their fixed 100 percent share on
        // save.
        if (group != HoldingGroup.RECEIVABLE) {
            // The child's name field appears only while the CHILD scope is selected, and the name
            // is saved only in that case.
            FormSection("Ownership", "Only your share is counted in net worth. Household sharing with role permissions arrives with cloud accounts.", content = {
                item { Box(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) { Segmented(OwnerScope.entries, owner, { it.label }, onSelect = { owner = it }) } }
                if (owner == OwnerScope.CHILD) item { FormTextField(childName, { childName = it }, "Child's name") }
                item { ShareSlider(share, colors) }
            })
        }
        // The rate field is shown only for liabilities, where it is labelled as an interest rate,
        // and for investments, where it is labelled as a yield.
        if (group == HoldingGroup.LIABILITY || group == HoldingGroup.INVESTMENT) {
            FormSection("Rate", content = {
                item { FormTextField(rate, { rate = it }, if (group == HoldingGroup.LIABILITY) "Interest rate % (optional)" else "Yield % (optional)", keyboardType = KeyboardType.Decimal) }
            })
        }
        // The expected-by date row appears only while the toggle is on.
        if (group == HoldingGroup.RECEIVABLE) {
            FormSection(content = {
                item { FormToggle("Expected repayment date", expectedRepayment, { expectedRepayment = it }) }
                if (expectedRepayment) item { FormDateRow("Expected by", expectedBy, { expectedBy = it }) }
            })
        }
        // Blank notes are saved as null.
        FormSection("Notes", content = { item { FormTextField(notes, { notes = it }, "Optional", singleLine = false) } })
    }
}

/**
 * Spans 1 to 100 with 98 steps, which gives 100 stops one unit apart, so the share snaps to whole
 * percentages such as 1, 2 and so on up to 100.
 */
@Composable
private fun ShareSlider(share: MutableFloatState, colors: WColors) {
    // Read once so that the slider position and the percentage label show the same value during
    // this composition.
    val shareValue = share.floatValue
    Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Your share", color = WStyle.Label, fontSize = 16.sp)
        Spacer(Modifier.width(16.dp))
        Slider(value = shareValue, onValueChange = { share.floatValue = it }, valueRange = 1f..100f, steps = 98,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent))
        Text(Formatting.percent(shareValue.toDouble()), color = WStyle.Label, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
    }
}
