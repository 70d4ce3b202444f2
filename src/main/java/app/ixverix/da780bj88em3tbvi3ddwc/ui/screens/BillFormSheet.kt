/*
 * A Compose sheet that creates a new bill, or edits the one passed in, and saves it through the
 * store from `LocalStore`. Every field sits in its own `rememberSaveable` state. That state is
 * seeded from `bill` when there is one, or from defaults and store settings when there is not. On
 * each recomposition the code derives the recurrence, the parsed amount, whether the schedule is
 * month-based and the due-day rule that applies. These derived values enable the save button,
 * choose which rows appear and build the schedule preview. On save, the form state is copied onto
 * the bill, the result goes through `updateBill` or `addBill`, a toast is shown and the sheet
 * closes.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillVisibility
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.DueDayRule
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.data.Recurrence
import app.ixverix.da780bj88em3tbvi3ddwc.data.RecurrenceEngine
import app.ixverix.da780bj88em3tbvi3ddwc.data.RecurrenceKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.RecurrenceUnit
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormStepper
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.reminderOffsets
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore

// A bill's details, its recurrence, reminders and how it is paid. The schedule footer
// previews the next due dates from `RecurrenceEngine.dueDate`.

private val PaymentMethods =
    listOf("M-Pesa", "Bank transfer", "Standing order", "Debit card", "Credit card", "Cash", "Direct debit")

/**
 * Passing `null` opens the sheet in create mode. A non-null `bill` seeds every field and switches
 * both the save path and the title to editing.
 */
@Composable
fun BillFormSheet(bill: Bill?, onDismiss: () -> Unit) {
    // The store supplies the base currency, the default reminder offsets, the settings, the
    // liability holdings, and the update, add and toast actions used below.
    val store = LocalStore.current
    var name by rememberSaveable { mutableStateOf(bill?.name ?: "") }
    var provider by rememberSaveable { mutableStateOf(bill?.provider ?: "") }
    var category by rememberSaveable { mutableStateOf(bill?.category ?: BillCategory.INTERNET) }
    // The amount is held as the text the user types, not as a number. An existing bill's amount is
    // turned into that text with `Fmt.editAmount`, and the text is parsed again on every
    // recomposition.
    var amount by rememberSaveable { mutableStateOf(bill?.let { Fmt.editAmount(it.amount) } ?: "") }
    var currency by rememberSaveable { mutableStateOf(bill?.currency ?: store.base) }
    var isVariable by rememberSaveable { mutableStateOf(bill?.isVariable ?: false) }
    var kind by rememberSaveable { mutableStateOf(bill?.recurrence?.kind ?: RecurrenceKind.MONTHLY) }
    // `every` and `unit` are read from the bill only when its recurrence kind is CUSTOM. Otherwise
    // they start at 2 and MONTH, which is what the custom rows show if the user switches Repeats
    // to CUSTOM.
    var every by rememberSaveable {
        mutableIntStateOf(if (bill?.recurrence?.kind == RecurrenceKind.CUSTOM) bill.recurrence.every else 2)
    }
    var unit by rememberSaveable {
        mutableStateOf(if (bill?.recurrence?.kind == RecurrenceKind.CUSTOM) bill.recurrence.unit else RecurrenceUnit.MONTH)
    }
    // A new bill's next due date starts at the beginning of today. An existing bill keeps its
    // stored `nextDueDate`.
    var nextDue by rememberSaveable {
        mutableLongStateOf(bill?.nextDueDate ?: DateUtil.startOfDay(DateUtil.now()))
    }
    var reminders by rememberSaveable {
        mutableStateOf(bill?.reminderOffsets ?: store.settings.defaultReminderOffsets)
    }
    var method by rememberSaveable { mutableStateOf(bill?.paymentMethod ?: "") }
    var notes by rememberSaveable { mutableStateOf(bill?.notes ?: "") }
    // A `null` linked holding means no debt is linked, and the Linked debt picker shows it as
    // "None".
    var linkedHolding by rememberSaveable { mutableStateOf(bill?.linkedHoldingID) }
    var dueRule by rememberSaveable { mutableStateOf(bill?.dueDayRule ?: DueDayRule.FIXED) }
    // A `null` start or end date means the matching toggle is off. Turning a toggle on fills the
    // date in, and turning it off sets it back to `null`.
    var startDate by rememberSaveable { mutableStateOf(bill?.startDate) }
    var endDate by rememberSaveable { mutableStateOf(bill?.endDate) }
    var owner by rememberSaveable { mutableStateOf(bill?.owner ?: OwnerScope.PERSONAL) }
    var childName by rememberSaveable { mutableStateOf(bill?.childName ?: "") }
    var visibility by rememberSaveable { mutableStateOf(bill?.visibility ?: BillVisibility.ONLY_ME) }

    // The recurrence is rebuilt from `kind`, `every` and `unit` on every recomposition, so the
    // preview footer and the save always use the current choices.
    val recurrence = Recurrence.of(kind, every, unit)
    // The amount is `null` when the text does not parse or is not positive. For example, "0"
    // parses with signum 0, becomes `null` and keeps the save button disabled.
    val amountValue = Fmt.parseDecimal(amount)?.takeIf { it.signum() > 0 }
    val monthBased = RecurrenceEngine.isMonthBased(recurrence)
    // The chosen `dueRule` stays in state even when the schedule is not month-based. In that case
    // FIXED is used instead, so switching to a non-month schedule and back restores the user's
    // pick.
    val dueRuleEffective = if (monthBased) dueRule else DueDayRule.FIXED

    // For a repeating bill, an end date before the next due date blocks saving.
    val endBeforeDue = kind != RecurrenceKind.ONE_TIME &&
        endDate?.let { DateUtil.startOfDay(it) < DateUtil.startOfDay(nextDue) } == true
    val canSave = name.isNotBlank() && amountValue != null && !endBeforeDue

    // Empty entry for "not set", then a custom method kept from the bill, then the presets.
    val methodOptions = listOf("") +
        (if (method.isNotEmpty() && method !in PaymentMethods) listOf(method) else emptyList()) +
        PaymentMethods
    // The liabilities feed the Linked debt picker, and its labels look up names in this same list.
    val liabilities = store.holdingsIn(HoldingGroup.LIABILITY)
    val settings = store.settings

    // Save is enabled only while `canSave` holds. The title tells create mode from edit mode by
    // whether `bill` is `null`.
    FormSheet(
        title = if (bill == null) "New bill" else "Edit bill",
        onDismiss = onDismiss,
        canSave = canSave,
        onSave = {
            amountValue?.let { amt ->
                val anchor = DateUtil.startOfDay(nextDue)
                // Copying keeps any field of an existing bill that this form does not set. For a
                // new bill, a base `Bill` is built first and then overwritten. The linked holding
                // is kept only for debt-instalment categories, the end date is dropped for
                // ONE_TIME, and the child name is kept only when the owner is CHILD. All stored
                // dates are cut to the start of their day.
                val edited = (bill ?: Bill(
                    name = "",
                    provider = "",
                    category = category,
                    amount = amt,
                    currency = currency,
                    recurrence = recurrence,
                    anchorDate = anchor,
                )).copy(
                    name = name.trim(),
                    provider = provider.trim(),
                    category = category,
                    amount = amt,
                    currency = currency,
                    isVariable = isVariable,
                    reminderOffsets = reminders,
                    paymentMethod = method,
                    notes = notes,
                    linkedHoldingID = if (category.isDebtInstalment) linkedHolding else null,
                    startDate = startDate?.let { DateUtil.startOfDay(it) },
                    endDate = if (kind != RecurrenceKind.ONE_TIME) endDate?.let { DateUtil.startOfDay(it) } else null,
                    owner = owner,
                    childName = if (owner == OwnerScope.CHILD) childName.trim() else "",
                    visibility = visibility,
                )
                // The two branches apply the schedule differently. An edited bill passes through
                // `reschedule`, while a new bill gets its recurrence, due date and due-day rule
                // copied in directly.
                if (bill != null) {
                    // Recurrence, the anchor date and the effective due-day rule are handed to
                    // `reschedule` together, instead of being set field by field as in the
                    // new-bill branch.
                    store.updateBill(edited.reschedule(anchor, recurrence, dueRuleEffective))
                    store.showToast("Bill updated")
                } else {
                    // A new bill gets `dueRuleEffective` rather than the raw `dueRule`, so a
                    // non-month schedule is always stored as FIXED.
                    store.addBill(
                        edited.copy(
                            recurrence = recurrence,
                            anchorDate = anchor,
                            dueDayRule = dueRuleEffective,
                        )
                    )
                    // The toast uses the trimmed name from `edited`, not the raw text field.
                    store.showToast("${edited.name} added")
                }
                // The sheet closes only inside `amountValue?.let`. If the amount were `null`, the
                // save callback would do nothing and the sheet would stay open.
                onDismiss()
            }
        },
    ) {
        FormSection("Details") {
            item {
                FormTextField(name, { name = it }, "Name (e.g. Home internet)")
            }
            item {
                FormTextField(provider, { provider = it }, "Provider (e.g. Safaricom)")
            }
            item {
                // Categories are listed in alphabetical order of their labels, not in enum order.
                FormPicker(
                    label = "Category",
                    options = BillCategory.entries.sortedBy { it.label },
                    selection = category,
                    labelOf = { it.label },
                    iconOf = { it.icon },
                    onSelect = { category = it },
                )
            }
        }
        // The footer appears only while the amount is marked as varying.
        FormSection(
            title = "Amount",
            footer = if (isVariable)
                "Variable bills (like water or electricity) ask for the actual amount when you mark them paid."
            else null,
        ) {
            item {
                FormPicker(
                    label = "Currency",
                    options = CurrencyCode.entries,
                    selection = currency,
                    labelOf = { "${it.name} · ${it.currencyName}" },
                    onSelect = { currency = it },
                )
            }
            item {
                // For variable bills the same field is labelled as a typical amount. The value is
                // stored as `amount` either way.
                FormTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = if (isVariable) "Typical amount" else "Amount",
                    keyboardType = KeyboardType.Decimal,
                    monospaced = true,
                    autoNumberFormat = true,
                )
            }
            item {
                FormToggle("Amount varies each time", isVariable, { isVariable = it })
            }
        }
        FormSection(
            title = "Who it's for",
            footer = if (visibility == BillVisibility.HOUSEHOLD)
                "Household bills are shared with your Family plan household. After saving, use Sharing on the bill to pick who sees it; until then only you can."
            else null,
        ) {
            item {
                FormPicker(
                    label = "Owner",
                    options = OwnerScope.entries,
                    selection = owner,
                    labelOf = { it.label },
                    onSelect = { owner = it },
                )
            }
            // The child-name row shows only for a CHILD owner. Text typed here stays in state if
            // the owner changes, but it is saved as empty unless the owner is CHILD.
            if (owner == OwnerScope.CHILD) {
                item {
                    FormTextField(childName, { childName = it }, "Child's first name (optional)")
                }
            }
            item {
                FormPicker(
                    label = "Who can see it",
                    options = BillVisibility.entries,
                    selection = visibility,
                    labelOf = { it.label },
                    onSelect = { visibility = it },
                )
            }
        }
        FormSection(
            title = "Schedule",
            footer = when {
                // One-time bills get no footer, because there are no later dates to preview.
                kind == RecurrenceKind.ONE_TIME -> null
                endBeforeDue -> "The end date must be on or after the next due date."
                else -> {
                    // Occurrences 1 to 3 are computed from the start of the next due day, using
                    // the effective due-day rule. Dates after the start of the end day are then
                    // dropped. If all three fall after the end date, the list is empty and the
                    // footer says the bill completes after this payment.
                    val preview = (1..3).map {
                        RecurrenceEngine.dueDate(DateUtil.startOfDay(nextDue), recurrence, it, dueRuleEffective)
                    }.filter { endDate == null || it <= DateUtil.startOfDay(endDate!!) }
                    when {
                        preview.isEmpty() ->
                            "No more due dates before the end date. The bill completes after this payment."
                        else ->
                            "Following dates: ${preview.joinToString(", ") { Fmt.shortDate(it) }}." +
                                (if (monthBased) " ${dueRuleEffective.detail}." else "")
                    }
                }
            },
        ) {
            item {
                FormPicker(
                    label = "Repeats",
                    options = RecurrenceKind.entries,
                    selection = kind,
                    labelOf = { it.label },
                    onSelect = { kind = it },
                )
            }
            // The custom rows appear only for CUSTOM. The stepper limits `every` to between 1 and
            // 36.
            if (kind == RecurrenceKind.CUSTOM) {
                item {
                    FormStepper("Every $every", every, 1..36, onChange = { every = it })
                }
                item {
                    Box(
                        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Segmented(
                            options = RecurrenceUnit.entries,
                            value = unit,
                            label = { it.label },
                            onSelect = { unit = it },
                        )
                    }
                }
            }
            // The Due day picker appears only for month-based schedules. It shows and edits the
            // raw `dueRule`, and `dueRuleEffective` decides what is actually used.
            if (monthBased) {
                item {
                    FormPicker(
                        label = "Due day",
                        options = DueDayRule.entries,
                        selection = dueRule,
                        labelOf = { it.label },
                        onSelect = { dueRule = it },
                    )
                }
            }
            // One field serves as both the single due date of a one-time bill and the next due
            // date of a repeating one.
            item {
                FormDateRow(
                    label = if (kind == RecurrenceKind.ONE_TIME) "Due date" else "Next due date",
                    date = nextDue,
                    onDateChange = { nextDue = it },
                )
            }
            // Start and end dates apply only to repeating bills. For ONE_TIME they are hidden, and
            // the end date is discarded on save.
            if (kind != RecurrenceKind.ONE_TIME) {
                item {
                    // Turning the toggle on keeps an existing start date, or else uses the start
                    // of today.
                    FormToggle("Has a start date", startDate != null, { on ->
                        startDate = if (on) startDate ?: DateUtil.startOfDay(DateUtil.now()) else null
                    })
                }
                startDate?.let { started ->
                    item {
                        FormDateRow(
                            label = "Started",
                            date = started,
                            onDateChange = { startDate = it },
                        )
                    }
                }
                item {
                    // Turning the toggle on defaults the end date to one year after the start of
                    // the next due day.
                    FormToggle("Ends on a date", endDate != null, { on ->
                        endDate = if (on) endDate ?: DateUtil.addYears(DateUtil.startOfDay(nextDue), 1) else null
                    })
                }
                endDate?.let { ends ->
                    item {
                        // The picker cannot choose a date before the next due day. The next due
                        // date can still be moved later afterwards, which is why `endBeforeDue` is
                        // checked separately.
                        FormDateRow(
                            label = "Last due by",
                            date = ends,
                            onDateChange = { endDate = it },
                            minDate = DateUtil.startOfDay(nextDue),
                        )
                    }
                }
            }
        }
        // The footer shows the reminder hour when notifications are on. When they are off, it
        // points the user to Profile instead.
        FormSection(
            title = "Remind me",
            footer = if (settings.notificationsEnabled)
                "Reminders arrive at ${settings.reminderHour}:00."
            else
                "Turn on notifications in Profile to get these on your phone. In-app alerts always show.",
        ) {
            // The helper adds the offset rows to this section and returns the edited list through
            // the callback, which replaces `reminders`.
            reminderOffsets(reminders) { reminders = it }
        }
        FormSection("Payment") {
            item {
                FormPicker(
                    label = "Method",
                    options = methodOptions,
                    selection = method,
                    labelOf = { it.ifEmpty { "Not set" } },
                    onSelect = { method = it },
                )
            }
            // The picker appears only for debt-instalment categories when at least one liability
            // exists. `null` comes first in the options, and any id not found in `liabilities` is
            // labelled "None".
            if (category.isDebtInstalment && liabilities.isNotEmpty()) {
                item {
                    FormPicker(
                        label = "Linked debt",
                        options = listOf(null) + liabilities.map { it.id },
                        selection = linkedHolding,
                        labelOf = { id -> liabilities.firstOrNull { it.id == id }?.name ?: "None" },
                        onSelect = { linkedHolding = it },
                    )
                }
            }
        }
        FormSection("Notes") {
            item {
                FormTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = "Account number, policy number, anything useful",
                    singleLine = false,
                )
            }
        }
        // This note appears for every debt-instalment bill, even when no debt is linked or there
        // are no liabilities.
        if (category.isDebtInstalment) {
            FormSection {
                item {
                    Text(
                        "Payments on this bill count toward the linked debt.",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}
