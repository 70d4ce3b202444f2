/*
 * Renders one clickable transaction as a Compose row. It takes the category name from the store in
 * a composition local and takes colors from the theme. The row places an icon tile, a weighted
 * text column and a trailing amount. Whether the kind is INCOME sets the icon tint, the amount's
 * sign and the amount's color.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.localStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

// One transaction row: category icon, title, details line with markers, and signed amount.
@Composable
fun TransactionRow(t: Transaction, onClick: () -> Unit) {
    // Reading the composition local means this must be composed under a provider that supplies the
    // store.
    val store = localStore.current
    val c = W.c
    // Only INCOME counts as incoming, so every other kind gets a minus sign and the normal text
    // color.
    val incoming = t.kind == TxnKind.INCOME
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Incoming rows always use emerald, which overrides the category's own tint.
        IconTile(categoryIcon(t.categoryID), if (incoming) Brand.emerald else categoryTint(t.categoryID), size = 40.dp)
        // Weight 1f gives this column the leftover width, so the amount keeps its full size and
        // the title ellipsizes instead.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                t.title,
                style = WType.bodyMedium,
                color = c.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Category name and payment method, skipping blank parts
                val tag = listOf(store.categoryName(t.categoryID), t.method)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                // The weighted tag shrinks first, so the markers after it stay visible; "Food"
                // with a blank method shows just "Food", and two blank parts show empty text.
                Text(
                    tag,
                    style = WType.foot,
                    color = c.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Each marker shows on its own, always in the order bill badge, receipt icon,
                // adjustment icon.
                if (t.isLinked) Badge("Bill", tint = Brand.blue)
                if (t.receiptDocID != null) {
                    Icon(Icons.AutoMirrored.Rounded.ReceiptLong, "Has receipt", Modifier.size(14.dp), tint = c.secondary)
                }
                if (t.adjustments.isNotEmpty()) {
                    Icon(Icons.Rounded.History, "Adjusted", Modifier.size(14.dp), tint = c.amberText)
                }
            }
        }
        // The sign is a Unicode minus (U+2212) added in front of the formatted amount, not a
        // hyphen.
        Text(
            (if (incoming) "+" else "\u2212") + Fmt.money(t.amount, t.currency),
            style = WType.moneyRow,
            color = if (incoming) c.positive else c.text,
        )
    }
}
