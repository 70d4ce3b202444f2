package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillStatus
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.DueState
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanFeature
import app.ixverix.da780bj88em3tbvi3ddwc.data.RecurrenceEngine
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Ring
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.groupColor
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.stateColor
import kotlin.math.abs

// Action helpers for the bill detail screen (attaching a document, leaving the
// pay mode, skipping a cycle, deleting and cancelling a bill) and the composable
// that draws the bill header.

// ─── Actions ────────────────────────────────────────────────

private fun attachDocument(store: WealthStore, launcher: ManagedActivityResultLauncher<Array<String>, *>) {
    if (store.allow(PlanFeature.DOCUMENTS)) {
        // The picker leaves the app; keep the app lock from engaging on return.
        store.lock.expectExternal()
        launcher.launch(documentMimeTypes)
    }
}

private fun dismissPayMode(payMode: MutableState<PayMode?>, onDone: () -> Unit) {
    payMode.value = null
    onDone()
}

private fun skipBillCycle(store: WealthStore, bill: Bill, haptics: HapticFeedback, nextDue: Long) {
    if (store.skipCycle(bill.id)) {
        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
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
        Ring(progress = progress, color = ds.stateColor(), size = 76.dp, stroke = 7.dp) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if (bill.status == BillStatus.ACTIVE) "${abs(days)}" else "—", style = WType.title3, color = c.text)
                Text(if (days < 0) "late" else if (abs(days) == 1) "day" else "days", style = WType.tiny, color = c.secondary)
            }
        }
    }
}
