/*
 * Shows one bill in full and lets the user edit, pause, resume, cancel, delete, skip a cycle,
 * record payments and attach receipts. The composable reads the bill, its payments and its
 * documents from the store by ID, then renders a details card, notes, recent payments and the
 * pop-ups opened from the menu or the accessory actions. Each pop-up is driven by a local flag or
 * by the nullable pay mode, and the private helpers above pair a store call with its toast, haptic
 * or navigation. Receipts come in through the system document picker, whose result is imported and
 * linked to the bill.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.HighlightOff
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Snooze
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillStatus
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Document
import app.ixverix.da780bj88em3tbvi3ddwc.data.DocumentCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.DueDayRule
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.data.Payment
import app.ixverix.da780bj88em3tbvi3ddwc.data.RecurrenceEngine
import app.ixverix.da780bj88em3tbvi3ddwc.data.ReminderOffset
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InfoRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Tab
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.localNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.localStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

// Toast shown after a payment is recorded: settled active bills name their next due date.
private fun toastAfterPayment(store: WealthStore, billID: String, settled: Boolean) {
    // The bill is read again after the payment so the toast reflects its updated status and next
    // due date.
    val bill = store.bill(billID)
    // Only an active settled bill has a next cycle worth naming; a settled bill in any other
    // status falls through to the plain message.
    if (settled && bill != null && bill.status == BillStatus.ACTIVE) {
        store.showToast("Paid · next due ${Fmt.shortDate(bill.nextDueDate)}")
        return
    }
    // A payment that did not settle the cycle skips both settled branches and ends as a
    // partial-payment toast.
    if (settled) {
        store.showToast("Paid in full")
        return
    }
    store.showToast("Partial payment recorded", ToastKind.PARTIAL)
}

/**
 * Adds rows to the caller's grouped card: one placeholder row when there are no payments,
 * otherwise the first three payments in the order given, each with a receipt menu and its note.
 */
private fun paymentHistoryCard(payments: List<Payment>, documents: List<Document>, c: WColors, store: WealthStore, context: Context, launcher: ManagedActivityResultLauncher<Array<String>, Uri?>, scope: GroupedScope) {
    when {
        // An empty list still yields one item, so the card never renders with no rows.
        payments.isEmpty() -> scope.item {
            Text(
                "No payments yet. Record one when you've paid it.",
                color = c.secondary,
                style = WType.subStrong,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
        else -> payments.take(3).forEach { payment ->
            scope.item {
                // The trailing slot holds a plus button that opens a menu whose choices depend on
                // whether this payment already has receipts.
                PaymentRow(payment.paidDate, payment.type.label, payment.amount, payment.currency) {
                    // Documents are matched to this payment by paymentID and sorted newest upload
                    // first, so "View" and "Share" act on the latest receipt.
                    val docs = documents.filter { it.paymentID == payment.id }.sortedByDescending { it.uploadedAt }
                    Box {
                        // Each row remembers its own menu flag, so opening one payment's menu
                        // leaves the others closed.
                        var menu by remember { mutableStateOf(false) }
                        CirclePlusGlyph(c.accent, onClick = { menu = true })
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // With receipts present the menu offers view, share and attach;
                            // without them it offers only attach, through the same launcher.
                            if (docs.isNotEmpty()) {
                                DropdownMenuItem(text = { Text("View receipts") }, onClick = { menu = false; store.preview(docs.first().id) })
                                DropdownMenuItem(text = { Text("Share receipt") }, onClick = { menu = false; store.shareDocument(context, docs.first().id) })
                                DropdownMenuItem(text = { Text("Attach another") }, onClick = { menu = false; launcher.launch(onAllow()) })
                            } else {
                                DropdownMenuItem(text = { Text("Attach receipt") }, onClick = { menu = false; launcher.launch(onAllow()) })
                            }
                        }
                    }
                }
                // The note is capped at two lines with an ellipsis to keep rows of even height.
                if (payment.note.isNotEmpty()) {
                    Text(
                        payment.note,
                        color = c.tertiary,
                        style = WType.caption,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 1.dp),
                    )
                }
            }
        }
    }
}
/**
 * Skips the current cycle with the due date the skip dialog computed for the following cycle, then
 * confirms with a haptic and a toast.
 */
private fun skipCycle(store: WealthStore, bill: Bill, feedback: HapticFeedback, dueDateAt: Long) {
    store.skipCycle(bill.id, dueDateAt, "")
    Toasts.hapticSuccess(feedback)
    store.showToast("Cycle skipped")
}
/**
 * Deletes the bill and resets navigation to the Upcoming tab instead of going back, since this
 * screen's bill no longer exists.
 */
private fun deleteBill(nav: Nav, store: WealthStore, bill: Bill) {
    store.deleteBill(bill.id)
    nav.reset(Tab.UPCOMING)
}
/**
 * Cancels the bill; the menu offers Resume afterwards because the status is no longer active or
 * completed.
 */
private fun cancelBill(store: WealthStore, bill: Bill) {
    store.cancelBill(bill.id)
    store.showToast("Bill cancelled")
}


/**
 * Detail screen for one bill; reads everything it shows from the store on each recomposition.
 */
@Composable
fun BillDetailScreen(billID: String) {
    val store = localStore.current
    val nav = localNav.current
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val c = W.c
    // May be null, for example after the bill was deleted; that case is handled below, after all
    // remembered state is created.
    val bill = store.bill(billID)
    // Edit, pay mode and share survive configuration changes through rememberSaveable, while the
    // skip, delete and cancel dialogs use plain remember and close on recreation.
    var editOpen by rememberSaveable { mutableStateOf(false) }
    val payModeState = rememberSaveable { mutableStateOf<PayMode?>(null) }
    var payMode by payModeState
    // The whole state object is kept, not just its value, so the accessory can set it from outside
    // this composable.
    val skipOpenState = remember { mutableStateOf(false) }
    var skipOpen by skipOpenState
    // A second receipt path, used when the payment sheet asks to choose a document.
    val pickReceipt = rememberReceiptPicker(billID = billID)
    var deleteOpen by remember { mutableStateOf(false) }
    var cancelOpen by remember { mutableStateOf(false) }
    var shareOpen by rememberSaveable { mutableStateOf(false) }
    // The document picker callback re-reads the bill by ID, so a bill deleted while the picker was
    // open makes the result a no-op.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        val target = store.bill(billID) ?: return@rememberLauncherForActivityResult
        // A cancelled picker returns a null Uri and nothing is imported.
        if (uri == null) return@rememberLauncherForActivityResult
        // Files for insurance-group bills are filed under the insurance category; every other bill
        // files them as receipts.
        val category = if (target.category.group == BillGroup.INSURANCE) DocumentCategory.INSURANCE else DocumentCategory.RECEIPT
        // The import reports success as a Boolean, which picks between the attached and the
        // warning toast.
        if (store.importDocument(uri, "", category, target.id)) {
            store.showToast("Document attached", ToastKind.ATTACH)
        } else {
            store.showToast("Couldn't attach that file", ToastKind.WARNING)
        }
    }

    val onBack = { nav.back() }
    // A missing bill still gets a titled scaffold with a working back button, but no content or
    // dialogs.
    if (bill == null) {
        DetailScaffold(title = "Bill", onBack = onBack) {}
        return
    }
    val history = store.paymentsFor(bill.id)
    val docs = store.documentsFor(bill.id)

    DetailScaffold(
        title = bill.name,
        onBack = onBack,
        menu = {
            OverflowMenu(buildList {
                // Edit and Delete appear for every status, while the lifecycle actions in between
                // depend on the current status.
                add(MenuAction("Edit", Icons.Rounded.Edit) { editOpen = true })
                // Active bills can be paused or cancelled; cancelling goes through a confirmation
                // dialog and pausing does not.
                if (bill.status == BillStatus.ACTIVE) {
                    add(MenuAction("Pause", Icons.Rounded.PauseCircle) { pauseBill(store, bill) })
                    add(MenuAction("Cancel bill", Icons.Rounded.HighlightOff, destructive = true) { cancelOpen = true })
                } else if (bill.status != BillStatus.COMPLETED) {
                    add(MenuAction("Resume", Icons.Rounded.PlayCircle) { resumeBill(store, bill) })
                }
                add(MenuAction("Delete", Icons.Rounded.Delete, destructive = true) { deleteOpen = true })
            })
        },
        accessory = { paymentActions(bill, payModeState, store, skipOpenState) },
    ) {
        // Header comes first, followed by the details card, the share row, notes, payment history
        // and the footer text.
        Header(bill)

        // Optional rows appear only when their field has content, so the card's length varies per
        // bill.
        GroupedCard(leading = 70.dp) {
            // Details
            if (bill.provider.isNotEmpty()) {
                item { InfoRow(Icons.Rounded.Business, "Provider", bill.provider) }
            }
            item { InfoRow(Icons.Rounded.Category, "Category", bill.category.label) }
            if (bill.paymentMethod.isNotEmpty()) {
                item { InfoRow(Icons.Rounded.CreditCard, "Payment", bill.paymentMethod) }
            }
            item { InfoRow(Icons.Rounded.Notifications, "Reminders", ReminderOffset.short(bill.reminderOffsets)) }
            item {
                val varLabel = if (bill.isVariable) " · variable" else " · fixed"
                InfoRow(Icons.Rounded.Repeat, "Schedule", bill.recurrence.label + varLabel)
            }
            // The due-day rule applies only to month-based recurrences, and the fixed rule is left
            // out because the schedule row already covers it.
            if (RecurrenceEngine.isMonthBased(bill.recurrence) && bill.dueDayRule != DueDayRule.FIXED) {
                item { InfoRow(Icons.Rounded.Event, "Due day", bill.dueDayRule.label) }
            }
            val bStart = bill.startDate
            val bEnd = bill.endDate
            // Either date alone is enough: with only an end date the row reads "until <date>",
            // with both it reads "From <start> until <end>".
            if (bStart != null || bEnd != null) {
                val parts = listOfNotNull(
                    bStart?.let { "From ${Fmt.mediumDate(it)}" },
                    bEnd?.let { "until ${Fmt.mediumDate(it)}" },
                )
                item { InfoRow(Icons.Rounded.DateRange, "Runs", parts.joinToString(" ")) }
            }
            item {
                // A child-owned bill shows the child's name only when one is set; otherwise the
                // owner's plain label is used.
                val owner = if (bill.owner == OwnerScope.CHILD && bill.childName.isNotEmpty()) "Child · ${bill.childName}" else bill.owner.label
                InfoRow(Icons.Rounded.Person, "Owner", "$owner · ${bill.visibility.label}")
            }
            bill.snoozedUntil?.let { until ->
                val now = DateUtil.now()
                // A snooze date that has already passed is hidden rather than shown as history.
                if (until > now) {
                    item { InfoRow(Icons.Rounded.Snooze, "Snoozed until", Fmt.mediumDate(until)) }
                }
            }
            // Both rows appear only after a positive partial amount has been paid this cycle.
            if (bill.paidTowardCycle.signum() > 0) {
                item { InfoRow(Icons.Rounded.PieChart, "Paid this cycle", Fmt.money(bill.paidTowardCycle, bill.currency)) }
                // Variable bills have no fixed target, so no remaining amount is shown for them.
                if (!bill.isVariable) {
                    item { InfoRow(Icons.Rounded.HourglassBottom, "Left to pay", Fmt.money(bill.remainingThisCycle, bill.currency), valueColor = c.amberText) }
                }
            }
            // The linked-debt row appears only when the linked holding still exists in the store,
            // and tapping it opens that holding.
            bill.linkedHoldingID?.let { id ->
                store.holding(id)?.let { holding ->
                    item { InfoRow(Icons.Rounded.AccountBalance, "Linked debt", holding.name) { openLinkedHolding(nav, holding) } }
                }
            }
        }

        // Sharing is offered only once the user belongs to a household.
        if (store.cloudStatus.household != null) {
            ShareRow("bill", bill.id) { shareOpen = true }
        }

        if (bill.notes.isNotEmpty()) {
            Column(modifier = Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Rounded.Notes, null, Modifier.size(16.dp), tint = c.secondary)
                    Text("Notes", color = c.secondary, style = WType.subStrong)
                }
                Text(bill.notes, color = c.text, style = WType.body)
            }
        }

        // "See all" appears and becomes tappable only when there are more than three payments,
        // matching the three rows shown below.
        SectionTitle("Payment history", if (history.size > 3) "See all" else null, if (history.size > 3) Modifier.clickable { openPaymentHistory(nav, bill) } else Modifier)
        GroupedCard {
            // Passes this card's scope so the helper can add its rows straight into the card.
            paymentHistoryCard(history, docs, c, store, context, launcher, this)
        }

        Text(
            "PesaOS only records payments you confirm. It never pays, debits or transfers money, and attaching an invoice doesn't mark a bill paid.",
            style = WType.foot, color = c.secondary, modifier = Modifier.padding(horizontal = 4.dp),
        )
    }

    // Sheets and dialogs are drawn after the scaffold, so they stack above the screen content.
    if (editOpen) {
        BillFormSheet(edit = bill, onDismiss = { editOpen = false })
    }
    if (shareOpen) {
        ShareRecordSheet("bill", bill.id, bill.name) { shareOpen = false }
    }
    // A non-null pay mode opens the payment sheet; choosing a document closes the sheet before
    // launching the picker.
    payMode?.let { mode ->
        PaymentSheet(bill = bill, mode = mode, onChooseDocument = { payMode = null; pickReceipt() }, onDismiss = { payMode = null })
    }
    if (skipOpen) {
        // The skip date is the due date of the next cycle index; with cycle 4 current, cycle 5's
        // date is both shown in the message and passed to the skip.
        val next = bill.dueDateAt(bill.cycleIndex + 1)
        ConfirmDialog(
            title = "Skip the ${Fmt.shortDate(bill.nextDueDate)} payment?",
            message = "Nothing is recorded as paid. The bill moves to ${Fmt.mediumDate(next)} and the skip shows in its history.",
            confirmLabel = "Skip this cycle",
            isDestructive = false,
            onConfirm = { skipCycle(store, bill, feedback, next) },
            onDismiss = { skipOpen = false },
        )
    }
    // Delete and cancel both confirm first and run their helpers only on confirm.
    if (deleteOpen) {
        ConfirmDialog(title = "Delete ${bill.name}?", message = "Past payments stay in your history.", confirmLabel = "Delete bill", onConfirm = { deleteBill(nav, store, bill) }, onDismiss = { deleteOpen = false })
    }
    if (cancelOpen) {
        ConfirmDialog(title = "Cancel ${bill.name}?", message = "Reminders stop. You can resume it later.", confirmLabel = "Cancel bill", onConfirm = { cancelBill(store, bill) }, onDismiss = { cancelOpen = false })
    }
}
