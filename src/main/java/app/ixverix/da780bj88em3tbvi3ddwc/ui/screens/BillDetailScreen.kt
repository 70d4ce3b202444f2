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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.HighlightOff
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Snooze
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillStatus
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.DocumentCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.DueDayRule
import app.ixverix.da780bj88em3tbvi3ddwc.data.DueState
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.LedgerOps
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.data.Payment
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanFeature
import app.ixverix.da780bj88em3tbvi3ddwc.data.RecurrenceEngine
import app.ixverix.da780bj88em3tbvi3ddwc.data.ReminderOffset
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DocumentRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InfoRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PaymentRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Ring
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.groupColor
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.stateColor
import java.math.BigDecimal
import kotlin.math.abs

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

/*
 * Helpers for the bill detail screen: status changes that each show a toast, the wiring of bill
 * callbacks into the action bar, route pushes for holdings and bill history, and the payments
 * section of a grouped list. Each status helper calls the store first and then shows a toast. The
 * action bar reads the pay mode and skip-dialog state it is given and writes to them. The payments
 * section adds, in order, an empty-state line or up to three payment rows, then every document,
 * then an attach row.
 */

// ---------------------------------------------------------------------------
// Pause / resume / snooze helpers
// ---------------------------------------------------------------------------

private fun pauseBill(store: WealthStore, bill: Bill) {
    // The status is set before the toast, and only pausing passes an explicit toast kind; resuming
    // uses the store's default kind.
    store.setStatus(bill.id, BillStatus.PAUSED)
    store.showToast("Bill paused", ToastKind.PAUSE)
}

private fun resumeBill(store: WealthStore, bill: Bill) {
    store.setStatus(bill.id, BillStatus.ACTIVE)
    store.showToast("Bill resumed")
}

/**
 * The store moves the bill by the given number of days; this helper does not check whether the day
 * count is zero or negative.
 */
private fun snoozeBill(store: WealthStore, bill: Bill, days: Int) {
    store.snooze(bill.id, days)
    // One day gives "Snoozed until tomorrow", and any other count is written out, so 3 gives
    // "Snoozed for 3 days".
    store.showToast(if (days == 1) "Snoozed until tomorrow" else "Snoozed for $days days", ToastKind.SNOOZE)
}

// ---------------------------------------------------------------------------
// Action bar wiring
// ---------------------------------------------------------------------------

@Composable
private fun BillActionBar(
    bill: Bill,
    store: WealthStore,
    payMode: MutableState<PayMode?>,
    showSkip: MutableState<Boolean>,
) {
    // The callbacks are passed by position, in this order: pay (pay mode set to FULL), optional
    // skip, snooze with a day count, and resume; no pause callback is passed here.
    ActionBar(
        bill,
        { payMode.value = PayMode.FULL },
        // Skipping is only offered when the ledger allows it for this bill.
        if (LedgerOps.canSkip(bill)) {
            { showSkip.value = true }
        } else {
            null
        },
        { days -> snoozeBill(store, bill, days) },
        { resumeBill(store, bill) },
    )
}

// ---------------------------------------------------------------------------
// Navigation helpers
// ---------------------------------------------------------------------------

private fun openHolding(nav: Nav, holding: Holding) {
    // This pushes the holding's route onto the nav stack, so going back returns to this screen.
    nav.push(Routes.holding(holding.id))
}

private fun openBillHistory(nav: Nav, bill: Bill) {
    nav.push(Routes.billHistory(bill.id))
}

// ---------------------------------------------------------------------------
// Payments and documents
// ---------------------------------------------------------------------------

private fun GroupedScope.paymentsSection(
    payments: List<Payment>,
    documents: List<VaultDocument>,
    colors: WColors,
    store: WealthStore,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // The placeholder does not stop the function: the document rows and the attach row below are
    // still added.
    if (payments.isEmpty()) {
        item {
            Text(
                "No payments recorded yet.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                color = colors.secondary,
                style = WType.sub,
            )
        }
    }
    // Only the first three payments are shown, in the order the list already has; the full list is
    // reached through the bill history route.
    for (payment in payments.take(3)) {
        // The receipt is looked up once per payment; when no document is found, the row gets a
        // null click callback instead of an open action.
        val doc = store.document(payment.receiptDocID)
        item {
            PaymentRow(
                payment,
                false,
                doc?.let { { openDocument(context, store, it) } },
            )
        }
    }
    // Documents are not capped like payments are; every one gets its own row.
    for (doc in documents) {
        item {
            DocumentRow(doc) { openDocument(context, store, doc) }
        }
    }
    // The attach row is always added last, and it hands the launcher to attachDocument.
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { attachDocument(store, launcher) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(Icons.Rounded.AttachFile, Brand.emerald)
            Text("Attach a document", color = colors.positive, style = WType.bodyMedium)
        }
    }
}

// Action helpers for the bill detail screen (attaching a document, leaving the
// pay mode, skipping a cycle, deleting and cancelling a bill) and the composable
// that draws the bill header.

// ─── Actions ────────────────────────────────────────────────

private fun attachDocument(store: WealthStore, launcher: ManagedActivityResultLauncher<Array<String>, *>) {
    if (store.allow(PlanFeature.DOCUMENTS)) {
        // The picker leaves the app; keep the app lock from engaging on return.
        store.lock.expectExternal()
        launcher.launch(DocumentMimeTypes)
    }
}

private fun dismissPayMode(payMode: MutableState<PayMode?>, onDone: () -> Unit) {
    payMode.value = null
    onDone()
}

private fun skipBillCycle(store: WealthStore, bill: Bill, haptics: HapticFeedback, nextDue: Long) {
    if (store.skipCycle(bill.id)) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        store.showToast("Skipped · next due ${Fmt.shortDate(nextDue)}", ToastKind.SNOOZE)
    }
}

private fun deleteBill(nav: Nav, store: WealthStore, bill: Bill) {
    nav.back()
    store.deleteBill(bill.id)
    store.showToast("Bill deleted", ToastKind.DELETE)
}

private fun cancelBill(store: WealthStore, bill: Bill) {
    store.setStatus(bill.id, BillStatus.CANCELLED)
    store.showToast("Bill cancelled", ToastKind.DELETE)
}

// ─── Header ─────────────────────────────────────────────────

@Composable
private fun Header(bill: Bill) {
    val c = W.c
    val ds = RecurrenceEngine.dueState(bill)
    val days = RecurrenceEngine.daysBetween(DateUtil.now(), bill.nextDueDate)
    val total = maxOf(bill.recurrence.approximateDays, 1)
    val progress = if (bill.status == BillStatus.ACTIVE) 1.0 - (days.toDouble() / total).coerceIn(0.0, 1.0) else 0.0
    val ringColor = when (ds) {
        is DueState.Overdue -> c.coralText
        DueState.DueToday, is DueState.DueSoon -> c.amberText
        else -> c.positive
    }
    Row(modifier = Modifier.card(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        IconTile(bill.category.icon, groupColor(bill.category.group), size = 64.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                (if (bill.isVariable) "~" else "") + Fmt.money(bill.amount, bill.currency),
                style = WType.title2.copy(fontWeight = FontWeight.Bold),
                color = c.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (bill.status == BillStatus.ACTIVE) {
                Text(buildAnnotatedString {
                    withStyle(SpanStyle(color = c.secondary)) { append("Due ${Fmt.shortDate(bill.nextDueDate)}, ") }
                    withStyle(SpanStyle(color = ringColor)) { append(ds.label.lowercase()) }
                }, style = WType.subStrong)
            } else {
                Text(bill.status.label, style = WType.subStrong, color = c.secondary)
            }
            Badge(bill.recurrence.label)
        }
        Ring(progress = progress, color = stateColor(ds), size = 76.dp, stroke = 7.dp) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if (bill.status == BillStatus.ACTIVE) "${abs(days)}" else "—", style = WType.title3, color = c.text)
                Text(if (days < 0) "late" else if (abs(days) == 1) "day" else "days", style = WType.tiny, color = c.secondary)
            }
        }
    }
}


/**
 * Detail screen for one bill; reads everything it shows from the store on each recomposition.
 */
@Composable
fun BillDetailScreen(billID: String) {
    val store = LocalStore.current
    val nav = LocalNav.current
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
        actions = {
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
        bottom = {
            Box(Modifier.navigationBarsPadding().padding(horizontal = 20.dp, vertical = 10.dp)) {
                BillActionBar(bill, store, payModeState, skipOpenState)
            }
        },
    ) {
        // Header comes first, followed by the details card, the share row, notes, payment history
        // and the footer text.
        Header(bill)

        // Optional rows appear only when their field has content, so the card's length varies per
        // bill.
        GroupedCard(contentPadding = 70.dp) {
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
                    item { InfoRow(Icons.Rounded.AccountBalance, "Linked debt", holding.name) { openHolding(nav, holding) } }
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
        SectionTitle("Payment history", if (history.size > 3) "See all" else null, if (history.size > 3) Modifier.clickable { openBillHistory(nav, bill) } else Modifier)
        GroupedCard {
            // The helper adds its rows straight into this card's scope.
            paymentsSection(history, docs, c, store, context, launcher)
        }

        Text(
            "PesaOS only records payments you confirm. It never pays, debits or transfers money, and attaching an invoice doesn't mark a bill paid.",
            style = WType.foot, color = c.secondary, modifier = Modifier.padding(horizontal = 4.dp),
        )
    }

    // Sheets and dialogs are drawn after the scaffold, so they stack above the screen content.
    if (editOpen) {
        BillFormSheet(bill = bill, onDismiss = { editOpen = false })
    }
    if (shareOpen) {
        ShareRecordSheet("bill", bill.id, bill.name) { shareOpen = false }
    }
    // A non-null pay mode opens the payment sheet; choosing a document closes the sheet before
    // launching the picker.
    payMode?.let { mode ->
        PaymentSheet(bill = bill, mode = mode, onFromReceipt = { payMode = null; pickReceipt() }, onDismiss = { payMode = null })
    }
    if (skipOpen) {
        // The skip date is the due date of the next cycle index; with cycle 4 current, cycle 5's
        // date is both shown in the message and passed to the skip.
        val next = bill.dueDateAt(bill.cycleIndex + 1)
        ConfirmDialog(
            title = "Skip the ${Fmt.shortDate(bill.nextDueDate)} payment?",
            message = "Nothing is recorded as paid. The bill moves to ${Fmt.mediumDate(next)} and the skip shows in its history.",
            confirm = "Skip this cycle",
            destructive = false,
            onConfirm = { skipBillCycle(store, bill, feedback, next) },
            onDismiss = { skipOpen = false },
        )
    }
    // Delete and cancel both confirm first and run their helpers only on confirm.
    if (deleteOpen) {
        ConfirmDialog(title = "Delete ${bill.name}?", message = "Past payments stay in your history.", confirm = "Delete bill", onConfirm = { deleteBill(nav, store, bill) }, onDismiss = { deleteOpen = false })
    }
    if (cancelOpen) {
        ConfirmDialog(title = "Cancel ${bill.name}?", message = "Reminders stop. You can resume it later.", confirm = "Cancel bill", onConfirm = { cancelBill(store, bill) }, onDismiss = { cancelOpen = false })
    }
}

/*
 * Shows the action area of a bill's detail view. One composable picks a layout from the bill's
 * status and turns taps into calls on callbacks the caller supplies. A completed bill gets a plain
 * paid-off label with nothing to tap. An active bill gets a payment button and a menu of deferral
 * actions. Any other status gets a single resume button.
 */
// The action bar for a bill, which switches between its buttons according to the bill's status.
@Composable
private fun ActionBar(bill: Bill, onRecord: () -> Unit, onSkip: (() -> Unit)?, onSnooze: (Int) -> Unit, onResume: () -> Unit) {
    // The theme colours are read once here and used by every branch.
    val c = W.c
    // Only COMPLETED and ACTIVE are matched by name, so every other status falls through to the
    // resume button.
    when (bill.status) {
        // This branch has no clickable element, so a completed bill never fires any callback.
        BillStatus.COMPLETED -> Row(
            modifier = Modifier.fillMaxWidth().height(54.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Verified, null, tint = c.positive)
            Spacer(Modifier.size(8.dp))
            Text("Paid off", color = c.positive, style = WType.headline)
        }
        // The weights split the width left after the 10dp gap in the ratio 1.6 to 1, giving the
        // payment button about 62% and Later about 38%.
        BillStatus.ACTIVE -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryButton("Record payment", Modifier.weight(1.6f), Icons.Rounded.Check, onClick = onRecord)
            // "Later" opens a menu with the remaining actions.
            val menuState = remember { mutableStateOf(false) }
            var menu by menuState
            // The Box anchors the dropdown to the Later button.
            Box(Modifier.weight(1f)) {
                SecondaryButton("Later", Modifier.fillMaxWidth(), Icons.Rounded.Schedule, onClick = { menu = true })
                // Dismissing from outside only closes the menu and calls no callback.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = c.raised) {
                    // Each item closes the menu before running its callback, so the menu does not
                    // stay open after a choice.
                    actionBarMenuItems(c, menuState, onSkip, onSnooze)
                }
            }
        }
        else -> PrimaryButton("Resume bill", icon = Icons.Rounded.PlayArrow, onClick = onResume)
    }
}

/*
 * Builds a bill's payment history screen and the snooze and skip entries for an overflow dropdown
 * menu. The history screen reads the bill's payments from the store supplied through LocalStore
 * and lays them out inside a DetailScaffold whose back action pops navigation, through
 * billPaymentHistoryContent below. The menu helper sets the shared menuOpen state to false before
 * calling the chosen callback.
 */
/**
 * Always emits the three snooze entries, passing 1, 3 or 7 days to onSnooze. The skip entry
 * appears only when a skip handler is given.
 */
@Composable
private fun actionBarMenuItems(
    c: WColors,
    menuOpen: MutableState<Boolean>,
    onSkip: (() -> Unit)?,
    onSnooze: (Int) -> Unit,
) {
    // Snooze options: number of days paired with the menu label.
    listOf(1 to "Snooze until tomorrow", 3 to "Snooze 3 days", 7 to "Snooze a week").forEach { (days, label) ->
        DropdownMenuItem(
            text = { Text(label, color = c.text, style = WType.body) },
            onClick = { menuOpen.value = false; onSnooze(days) },
            leadingIcon = { Icon(Icons.Rounded.Snooze, contentDescription = null, tint = c.secondary) },
        )
    }
    // A null onSkip hides the skip entry entirely rather than showing it disabled.
    if (onSkip != null) {
        DropdownMenuItem(
            text = { Text("Skip this cycle", color = c.text, style = WType.body) },
            onClick = { menuOpen.value = false; onSkip() },
            leadingIcon = { Icon(Icons.Rounded.SkipNext, contentDescription = null, tint = c.secondary) },
        )
    }
}

/**
 * Reads payments from the store each time it composes and lists them in the order paymentsFor
 * returns them.
 */
@Composable
fun BillPaymentHistoryScreen(billID: String) {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val payments = store.paymentsFor(billID)
    DetailScaffold(
        title = "Payment history",
        onBack = { nav.back() },
    ) {
        billPaymentHistoryContent(payments, store, c)
    }
}

/*
 * Renders a bill's payment history inside a column. When payments exist, it shows a summary card
 * with the paid total and a payment count, then a grouped list of rows that open a receipt found
 * through the store. An empty list shows only an empty-state message.
 */
// Body of the payment history screen: a summary row for the first payment's
// currency, then either an empty state or the list of payments.
@Composable
private fun ColumnScope.billPaymentHistoryContent(
    list: List<Payment>,
    store: WealthStore,
    colors: WColors,
) {
    // The context is read here in composable scope because the click lambdas built below run
    // outside composition and cannot read it themselves.
    val ctx = LocalContext.current
    // An empty list skips the summary card entirely, so no currency or total is ever needed for
    // it.
    list.firstOrNull()?.let { first ->
        // Only payments in the same currency as the first one are summed.
        val total = list.filter { it.currency == first.currency }
            .fold(BigDecimal.ZERO) { acc, payment -> acc + payment.amount }
        Row(Modifier.card(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Total paid", style = WType.sub, color = colors.secondary)
                Text(Fmt.money(total, first.currency), style = WType.title2, color = colors.text)
            }
            // Skipped payments are left out of this count but still added to the total. For
            // example, three payments with one skipped reads "2 payments".
            Text("${list.count { !it.skipped }} payments", style = WType.sub, color = colors.secondary)
        }
    }
    if (list.isEmpty()) {
        EmptyState(
            Icons.Rounded.Payments, "No payments yet",
            "Payments you record for this bill appear here.",
        )
    } else {
        GroupedCard {
            list.forEach { payment ->
                val document = store.document(payment.receiptDocID)
                item {
                    // The row is only tappable when the payment has a receipt document.
                    PaymentRow(
                        payment,
                        false,
                        document?.let { doc -> { openDocument(ctx, store, doc) } },
                    )
                }
            }
        }
    }
}

/*
 * Shows a sheet for recording a full or partial payment against a bill. The form fields live in
 * saveable state. Each recomposition derives from that state a positive parsed amount, the balance
 * left after it, and an explanatory message. Saving hands the state holders to confirmPayment,
 * which records the payment, plays the haptic, shows the toast and then calls onDismiss. The
 * Record button is enabled only while the amount parses to a value above zero.
 */
@Composable
private fun PaymentSheet(
    bill: Bill,
    mode: PayMode,
    onFromReceipt: () -> Unit,
    onDismiss: () -> Unit,
) {
    val store = LocalStore.current
    val haptics = LocalHapticFeedback.current
    // Seeded from the mode argument only once. Later changes to that argument do not reset the
    // selection, which also survives configuration changes.
    val modeState = rememberSaveable { mutableStateOf(mode) }
    val payMode by modeState
    val amountState = rememberSaveable {
        // In full mode the field is prefilled with what remains this cycle. In partial mode it
        // starts empty, so the user has to type an amount.
        mutableStateOf(if (mode == PayMode.PARTIAL) "" else Fmt.editAmount(bill.remainingThisCycle))
    }
    var amount by amountState
    // Defaults to the start of today. The same start-of-today value is passed as the latest date
    // the row below will accept.
    val paidAtState = rememberSaveable { mutableStateOf(DateUtil.startOfDay(DateUtil.now())) }
    var paidAt by paidAtState
    val methodState = rememberSaveable { mutableStateOf(bill.paymentMethod) }
    var method by methodState
    val referenceState = rememberSaveable { mutableStateOf("") }
    var reference by referenceState
    val noteState = rememberSaveable { mutableStateOf("") }
    var note by noteState

    // Null when the text fails to parse or is zero or negative. For example, "0" yields null, and
    // so does text that isn't a number.
    val paidValue = Fmt.parseDecimal(amount)?.takeIf { it.signum() > 0 }
    // Clamped at zero. Paying 120 against 100 remaining gives 0, not -20, so an overpayment in
    // partial mode reads as covering what's left.
    val remainingAfter = paidValue?.let { bill.remainingThisCycle.subtract(it).max(BigDecimal.ZERO) }
    // The first matching branch wins. A variable bill in partial mode always gets the stays-open
    // text, even when the amount would clear the balance.
    val message = when {
        payMode == PayMode.PARTIAL && bill.isVariable ->
            "Partial payments on variable bills keep the bill open until you record it paid in full."
        payMode == PayMode.PARTIAL && remainingAfter != null && remainingAfter.signum() == 0 ->
            "This covers what's left, so the bill moves to its next due date."
        payMode == PayMode.PARTIAL && remainingAfter != null ->
            "Left to pay after this: ${Fmt.money(remainingAfter, bill.currency)}."
        payMode == PayMode.PARTIAL ->
            "Left to pay this cycle: ${Fmt.money(bill.remainingThisCycle, bill.currency)}."
        // For a recurring bill paid in full, this previews the due date of the following cycle,
        // cycleIndex + 1.
        bill.recurrence.isRecurring -> "After saving, the bill moves to ${
            Fmt.mediumDate(bill.dueDateAt(bill.cycleIndex + 1))
        }. Past payments are always kept."
        else -> "This one-time bill will be marked complete."
    }

    // onSave runs only while canSave is true; a null paidValue makes confirmPayment return at once.
    val onSave: () -> Unit = {
        confirmPayment(paidValue, store, bill, haptics, onDismiss, paidAtState, referenceState, methodState, modeState, noteState)
    }

    FormSheet("Record payment", onDismiss, saveLabel = "Record", canSave = paidValue != null, onSave = onSave) {
        Segmented(PayMode.entries, payMode, label = { it.label }) {
            // Switching modes rebuilds the amount exactly as the initial state did, so any typed
            // value is discarded.
            onModeSelected(bill, modeState, amountState, it)
        }
        FormSection(
            if (payMode == PayMode.PARTIAL) "Amount paid now" else "Amount paid",
            message,
        ) {
            item {
                FormTextField(
                    amount,
                    { amount = it },
                    "Amount",
                    bill.currency.name,
                    KeyboardType.Decimal,
                    autoFocus = true,
                )
            }
        }
        FormSection(
            footer = "Record only money that has already left your account. " +
                "A linked expense is added to your budget automatically.",
        ) {
            item {
                FormDateRow("Paid on", paidAt, onDateChange = { paidAt = it }, maximum = DateUtil.startOfDay(DateUtil.now()))
            }
            item {
                FormTextField(
                    value = method,
                    onValueChange = { method = it },
                    label = "Method (e.g. M-Pesa)",
                )
            }
            item {
                FormTextField(
                    value = reference,
                    onValueChange = { reference = it },
                    label = "Reference or confirmation code",
                )
            }
            item {
                FormTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = "Note (optional)",
                    singleLine = false,
                )
            }
        }
        FormSection(
            footer = "Reads the receipt so you can check the values before anything is saved.",
        ) {
            item {
                // The sheet hands control to the caller here and does not dismiss itself. Closing
                // or replacing it is left to onFromReceipt.
                FormButtonRow(
                    label = "Record from a receipt instead…",
                    onClick = onFromReceipt,
                    icon = Icons.AutoMirrored.Rounded.ReceiptLong,
                )
            }
        }
    }
}

/*
 * Holds the non-visual helpers behind the bill detail and payment screens. Small read and write
 * wrappers give every field access to the Compose `MutableState` holders (mode, amount text,
 * paid-on date, reference, note, method) a single entry point. `confirmPayment` reads those
 * holders to record a payment in `WealthStore`. `onModeSelected` keeps the amount field in step
 * with the chosen `PayMode`.
 */
private fun readMode(state: androidx.compose.runtime.MutableState<PayMode>): PayMode = state.value

private fun readAmountText(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readPaidOn(state: androidx.compose.runtime.MutableState<Long>): Long = state.value

private fun writePaidOn(state: androidx.compose.runtime.MutableState<Long>, value: Long) {
    state.value = value
}

private fun readReference(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readNote(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readMethod(state: androidx.compose.runtime.MutableState<String>): String = state.value

/**
 * A null `amount` returns at once, so nothing is recorded, no haptic fires and the sheet stays
 * open. The order that follows matters: the store records first, its result `settled` drives the
 * toast, and `onDismiss` runs last. Method and note are trimmed, but the reference goes through as
 * typed. The partial flag is true only when the mode is `PayMode.PARTIAL`, so `FULL` and any other
 * mode both record as non-partial.
 */
private fun confirmPayment(
    amount: java.math.BigDecimal?,
    store: WealthStore,
    bill: Bill,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    onDismiss: () -> Unit,
    paidOn: androidx.compose.runtime.MutableState<Long>,
    referenceText: androidx.compose.runtime.MutableState<String>,
    methodText: androidx.compose.runtime.MutableState<String>,
    mode: androidx.compose.runtime.MutableState<PayMode>,
    noteText: androidx.compose.runtime.MutableState<String>,
) {
    if (amount == null) return
    val settled = store.recordPayment(
        bill.id,
        amount,
        paidOn = readPaidOn(paidOn),
        reference = readReference(referenceText),
        method = readMethod(methodText).trim(),
        partial = readMode(mode) == PayMode.PARTIAL,
        note = readNote(noteText).trim(),
    )
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    toastAfterPayment(store, bill.id, settled)
    onDismiss()
}

/**
 * The mode is written before the amount text. For example, choosing `FULL` on a bill with a
 * remaining cycle balance fills the field with `Fmt.editAmount` of that balance. Choosing any
 * other mode leaves an empty string for the user to type into.
 */
private fun onModeSelected(
    bill: Bill,
    mode: androidx.compose.runtime.MutableState<PayMode>,
    amountText: androidx.compose.runtime.MutableState<String>,
    it: PayMode,
) {
    setPayMode(mode, it)
    // Full payment prefills the remaining amount; any other mode clears the field
    writeAmountText(amountText, if (it == PayMode.FULL) Fmt.editAmount(bill.remainingThisCycle) else "")
}

private fun setDetailMode(state: androidx.compose.runtime.MutableState<PayMode>, value: PayMode) {
    state.value = value
}

private fun setPayMode(state: androidx.compose.runtime.MutableState<PayMode>, value: PayMode) {
    state.value = value
}

private fun writeAmountText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun writeReference(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun writeNote(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun writeMethod(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}
