/*
 * Helpers for the bill detail screen: status changes that each show a toast, the wiring of bill
 * callbacks into the action bar, route pushes for holdings and bill history, and the payments
 * section of a grouped list. Each status helper calls the store first and then shows a toast. The
 * action bar reads the pay mode and skip-dialog state it is given and writes to them. The payments
 * section adds, in order, an empty-state line or up to three payment rows, then every document,
 * then an attach row.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillStatus
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.LedgerOps
import app.ixverix.da780bj88em3tbvi3ddwc.data.Payment
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DocumentRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PaymentRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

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
    payMode: MutableState<PayMode>,
    showSkip: MutableState<Boolean>,
) {
    // The callbacks are passed by position, in this order: pay (pay mode set to FULL), optional
    // skip, snooze with a day count, and resume; no pause callback is passed here.
    ActionBar(
        bill,
        { setPayMode(payMode, PayMode.FULL) },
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
    launcher: ManagedActivityResultLauncher<*, *>,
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
    // The attach row is always added last, and it passes this grouped scope to attachDocument
    // along with the launcher.
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { attachDocument(store, this@paymentsSection, launcher) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(Icons.Rounded.AttachFile, Brand.emerald)
            Text("Attach a document", color = colors.positive, style = WType.bodyMedium)
        }
    }
}
