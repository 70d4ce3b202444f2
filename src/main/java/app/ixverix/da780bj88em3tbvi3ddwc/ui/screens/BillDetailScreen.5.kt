/*
 * Builds a bill's payment history screen and the snooze and skip entries for an overflow dropdown
 * menu. The history screen reads the bill's payments from the store supplied through localStore
 * and lays them out inside a DetailScaffold whose back action pops navigation. Each payment row
 * pushes that payment's detail route when tapped. The menu helper sets the shared menuOpen state
 * to false before calling the chosen callback.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Snooze
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.MoneyFormatter
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.MoneyRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Route
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.localNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.localStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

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
    val store = localStore.current
    val nav = localNav.current
    val c = W.c
    val payments = store.paymentsFor(billID)
    DetailScaffold(
        title = "Payment history",
        onBack = { nav.back() },
    ) {
        // An empty list shows a centered "No payments yet" placeholder in place of rows.
        if (payments.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("No payments yet", color = c.textSecondary, style = WType.body)
            }
        } else {
            // The subtitle falls back to "Payment" when the note is empty or only whitespace. The
            // amount is converted to Double and formatted with the payment's own currency.
            payments.forEach { p ->
                MoneyRow(
                    icon = Icons.Rounded.History,
                    tint = c.primary,
                    title = MoneyFormatter.shortDate(p.paidAt),
                    subtitle = p.note.ifBlank { "Payment" },
                    amount = MoneyFormatter.format(p.amount.toDouble(), p.currency),
                    amountColor = c.primary,
                    onTap = { nav.push(Route.PaymentDetail(p.id)) },
                )
            }
        }
    }
}
