/*
 * Shows one holding from the shared store, looked up by id on every composition. The layout has a
 * hero card with the current value, an optional quantity and unit-price line, and the all-time
 * gain, followed by a card with a Share button and the holding's group. Three boolean flags
 * control the edit sheet, share sheet and delete dialog. The overflow menu or the Share button
 * sets a flag, and the matching sheet or dialog clears it through its close callback.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.*
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W

// Detail screen for one holding, with its edit form, share sheet and delete confirmation.
@Composable
fun HoldingDetailScreen(holdingID: String) {
    val c = W.c
    // The edit and share flags use rememberSaveable, so an open sheet survives recreation. The
    // delete flag uses plain remember, so the confirm dialog closes on recreation.
    val showEdit = rememberSaveable { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showShare = rememberSaveable { mutableStateOf(false) }
    val store = LocalStore.current
    val nav = LocalNav.current
    val h = store.holding(holdingID)
    // A missing holding gets an empty scaffold titled "Record" and an early return, so nothing
    // below dereferences a null h.
    if (h == null) { DetailScaffold("Record", onBack = { nav.back() }) { }; return }
    DetailScaffold(h.name, onBack = { nav.back() }, actions = {
        val actions = listOf(
            MenuAction("Edit", Icons.Rounded.Edit) { showEdit.value = true },
            MenuAction("Delete", Icons.Rounded.Delete, destructive = true) { showDelete.value = true }
        )
        OverflowMenu(actions)
    }) {
        // The currency comes from accountId, or from the first of accountIds when accountId is
        // blank. If both are empty, accountCurrency receives null.
        val holdingCurrency = accountCurrency(
            h.accountId.ifBlank { h.accountIds.firstOrNull() }, store.accountGroups
        )
        val gain = store.holdingGainPercent(h)
        OnHeroCard {
            DisplayLabel("Current Value")
            Spacer(Modifier.height(2.dp))
            Amount(store.holdingCurrent(h), style = MaterialTheme.typography.displaySmall, slate = false, currency = holdingCurrency)
            val qty = h.quantity
            // The quantity line appears only for a positive quantity; null or 0.0 hides it. For
            // example, quantity 12.0 with a null symbol and name "Gold" shows "12 Gold · "
            // followed by the unit price in the holding's currency, if fmt(0) prints no decimals.
            if (qty != null && qty > 0.0) {
                val sym = h.symbol ?: h.name
                Spacer(Modifier.height(8.dp))
                Text(
                    "${qty.fmt(0)} $sym · ${store.holdingUnitPrice(h).mon(holdingCurrency)}",
                    style = MaterialTheme.typography.labelMedium, color = Color.White.copy(0.85f)
                )
            }
            Spacer(Modifier.height(2.dp))
            // A gain of exactly zero counts as non-negative, so it gets the green colour rather
            // than overBudget.
            Text("${gain.sign()} all-time", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = if (gain >= 0) Color(0xFF6EE7A8) else c.overBudget)
        }
        Spacer(Modifier.height(18.dp))
        WCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { TextH("Share access") }
                OutlinedButton(onClick = { showShare.value = true }, shape = RoundedCornerShape(W.controlRadius),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = c.primary)) {
                    Icon(Icons.Rounded.Share, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("Share")
                }
            }
            Spacer(Modifier.height(10.dp))
            ViewOnlyRow("Group", h.group.label)
        }
        Spacer(Modifier.height(14.dp))
    }
    // These overlays are declared after the scaffold and read h, which the early return guarantees
    // is non-null.
    if (showEdit.value) HoldingFormSheet(h.group, h) { showEdit.value = false }
    if (showShare.value) ShareRecordSheet("holding", h.id, h.name) { showShare.value = false }
    if (showDelete.value) {
        ConfirmDialog(
            title = "Delete ${h.name}?",
            message = null,
            confirmText = "Delete",
            onConfirm = { store.deleteHolding(h.id); nav.back("holdings") },
            onDismiss = { showDelete.value = false }
        )
    }
}
