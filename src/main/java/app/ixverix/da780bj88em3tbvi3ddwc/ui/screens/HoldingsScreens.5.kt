/*
 * Shows the full record of one holding, looked up by id in the shared store. It first draws a
 * header card with the owned value and, for foreign currencies, a converted amount. Below that
 * come a card of attribute rows, a share row, the linked repayment bills and explanatory notes. A
 * trailing menu toggles local flags for editing and delete confirmation. A private helper leaves
 * the screen, deletes the holding and shows a toast, in that order.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.BillRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InfoRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

import java.util.Locale

@Composable
fun HoldingDetailScreen(id: String, nav: Nav) {
    val store = LocalStore.current
    val colors = mc(store)
    // The lookup runs on every recomposition, so a holding deleted while this screen is open falls
    // into the not-found branch below.
    val h = store.holdings.firstOrNull { it.id == id }
    if (h == null) {
        // Returning early keeps the rest of the screen from touching a null holding; the Back
        // action simply pops navigation.
        EmptyState("Not found", Icons.Rounded.Sell, "This item may have been deleted.", "Back") { nav.back() }
        return
    }
    // Screen-local flags kept across recompositions; the menu items and the share row only ever
    // set them to true.
    var edit by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }

    DetailScaffold("", onBack = { nav.back() }, trailing = {
        Menu(actions = {
            MenuLabel(ownerText(h))
            MenuItem(Icons.Rounded.Edit, "Edit details") { edit = true }
            MenuItem(Icons.Rounded.Delete, "Delete", destructive = true, divider = true) {
                confirmClear = true
            }
        }) { Icon(Icons.Rounded.MoreHoriz, null, tint = colors.accent, modifier = Modifier.size(20.dp)) }
    }) {
        Row(modifier = Modifier.card(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Liabilities get the coral tile and every other group gets emerald, so debts stand
            // out at a glance.
            IconTile(h.kind.icon, if (h.group == HoldingGroup.LIABILITY) Brand.coral else Brand.emerald, size = 60.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The headline is the owned value in the holding's own currency, not the full
                // value; the line below gives the full value when ownership is partial.
                Text(Fmt.money(h.ownedValue, h.currency), style = WType.title2.copy(fontWeight = FontWeight.Bold), color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // For partial ownership such as 40, this reads "Your 40% of" followed by the full
                // value; toInt drops any fraction. At 100 or above it shows the kind label
                // instead.
                Text(if (h.ownershipPercent < 100) "Your ${h.ownershipPercent.toInt()}% of ${Fmt.money(h.value, h.currency)}" else h.kind.label, style = WType.sub, color = colors.secondary)
                if (h.currency != store.base) {
                    val chf = store.convert(h.ownedValue, h.currency, store.base)
                    val pair = store.pairDate(h.currency)
                    // The converted amount is shown only when both the conversion and the rate
                    // date exist; if either is null, the amber warning is shown instead.
                    if (chf != null && pair != null) {
                        Text(
                            "≈ ${Fmt.money(chf, store.base)} · rate ${Fmt.shortDate(pair)}, ${Fmt.time(pair)}",
                            style = WType.caption, color = colors.secondary,
                        )
                    } else {
                        Text(
                            "No ${h.currency.name}→${store.base.name} rate. Not included in totals.",
                            style = WType.caption, color = colors.amberText,
                        )
                    }
                }
            }
        }
        // Rows are inset past the leading icon tile.
        GroupedCard(inset = 70.dp) {
            item { InfoRow(Icons.Rounded.Sell, "Type", h.kind.label) }
            // Optional rows are added only when they have data, so the card's row count varies
            // from holding to holding.
            if (h.institution.isNotEmpty()) item { InfoRow(Icons.Rounded.AccountBalance, "Institution", h.institution) }
            item { InfoRow(Icons.Rounded.Group, "Ownership", ownerText(h)) }
            // The date label depends on the group: a liability's date is read as a balance date,
            // and any other holding's as a valuation date.
            item { InfoRow(Icons.Rounded.CalendarMonth, if (h.group == HoldingGroup.LIABILITY) "Balance as of" else "Valued on", Fmt.mediumDate(h.valuationDate)) }
            // Locale.US fixes the decimal point regardless of device locale, and one decimal place
            // is kept, so 3.75 becomes "3.8%".
            if (h.interestRate != null) item { InfoRow(Icons.Rounded.Percent, "Interest rate", String.format(java.util.Locale.US, "%.1f%%", h.interestRate)) }
            if (h.dueDate != null) item { InfoRow(Icons.Rounded.Schedule, "Expected by", Fmt.mediumDate(h.dueDate)) }
        }
        // Sharing is offered only when the cloud status reports a household; its callback sets the
        // same edit flag as the menu item.
        if (store.cloudStatus.household != null) ShareRow("holding", h.id) { edit = true }

        // Repayment schedule.
        val schedule = store.linkedBills(h.id)
        // The section title, bill rows and explanatory note appear only when at least one bill is
        // linked to this holding's id.
        if (schedule.isNotEmpty()) {
            SectionTitle("Repayment schedule")
            GroupedCard {
                // Each bill row pushes that bill's own detail route, keyed by the bill id.
                for (b in schedule) item { BillRow(b, onClick = { nav.push(Routes.bill(b.id)) }) }
            }
            Text("The outstanding balance above is the debt. The instalment is a cash-flow obligation and is not subtracted again from net worth.", style = WType.foot, color = colors.secondary)
        }

        // Only business holdings show this note about how their value is counted.
        if (h.kind == HoldingKind.BUSINESS)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Rounded.Info, null, tint = colors.secondary, modifier = Modifier.size(16.dp))
                Text("Business interest is valued as your ownership stake. Company bank balances belong to the business and are not added to your cash.",
                    style = WType.foot, color = colors.secondary)
            }
        // Notes are drawn only when non-empty, in a card of their own.
        if (h.notes.isNotEmpty()) Text(h.notes, style = WType.sub, color = colors.secondary, modifier = Modifier.card())
    }

}

// Leaves the detail screen, removes the holding and confirms with a toast.
private fun deleteHoldingAndLeave(nav: Nav, store: WealthStore,
    h: Holding
) {
    // Navigation is popped before the deletion, so this screen is left instead of redrawing into
    // its not-found state once the holding is gone.
    nav.back(); store.deleteHolding(h.id); store.showToast("Deleted", ToastKind.DELETE)
}
