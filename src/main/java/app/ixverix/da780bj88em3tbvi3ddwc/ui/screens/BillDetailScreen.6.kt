/*
 * Renders a bill's payment history inside a column. When payments exist, it shows a summary card
 * with the paid total and a payment count, then a grouped list of rows that open a receipt found
 * through the store. An empty list shows only an empty-state message.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Payment
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PaymentRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import java.math.BigDecimal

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
                        document?.let { doc -> { ctx.openDocument(store, doc) } },
                    )
                }
            }
        }
    }
}
