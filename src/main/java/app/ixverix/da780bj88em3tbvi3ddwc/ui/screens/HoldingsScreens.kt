/*
 * Shows the holdings of one group as a searchable list, with an add action and a form sheet for
 * adding or editing. Three saveable states drive it: whether the add sheet is open, the id of the
 * holding being edited, and the search text. The filtered list and its kinds are rebuilt on every
 * recomposition and passed to holdingsListContent.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanLimit
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.bucketColor

/**
 * This when has no else branch, so each new group needs its own message here.
 */
private fun emptyMessage(g: HoldingGroup) = when (g) {
    HoldingGroup.ASSET -> "Track homes, land, vehicles, valuables, business stakes and bank accounts."
    HoldingGroup.INVESTMENT -> "Track shares, ETFs, bonds, SACCO deposits, money market funds and pensions."
    HoldingGroup.LIABILITY -> "Track mortgages, loans, credit cards and money you owe others."
    HoldingGroup.RECEIVABLE -> "Track money friends, family or clients owe you."
}

/**
 * Only assets take their colour from the kind's allocation bucket; every other group uses one
 * fixed brand colour.
 */
private fun holdingTint(h: Holding): Color = when (h.group) {
    HoldingGroup.ASSET -> bucketColor(h.kind.allocation)
    HoldingGroup.INVESTMENT -> Brand.blue
    HoldingGroup.LIABILITY -> Brand.coral
    HoldingGroup.RECEIVABLE -> Brand.amber
}

@Composable
fun HoldingsListScreen(group: HoldingGroup) {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val sheetState = rememberSaveable { mutableStateOf(false) }
    val selectedState = rememberSaveable { mutableStateOf<String?>(null) }
    val searchState = rememberSaveable { mutableStateOf("") }
    val list = store.holdingsIn(group).filter {
        // An empty search keeps every holding; otherwise a holding stays when its name or
        // institution contains the text, ignoring case.
        searchState.value.isEmpty() || it.name.contains(searchState.value, true) || it.institution.contains(searchState.value, true)
    }
    // Only the kinds that have at least one matching holding
    val kinds = HoldingKind.kinds(group).filter { k -> list.any { it.kind == k } }
    // Tapping add opens the sheet only when store.allow(PlanLimit.HOLDINGS) returns true;
    // otherwise the tap changes nothing.
    DetailScaffold(
        title = group.label,
        onBack = remember(nav) { { nav.back() } },
        actions = {
            IconButton(onClick = { if (store.allow(PlanLimit.HOLDINGS)) sheetState.value = true }) {
                Icon(Icons.Rounded.Add, contentDescription = "Add ${group.singular.lowercase()}", tint = c.text)
            }
        },
    ) {
        // The states are passed down as objects, so the list content can update the search text,
        // open the sheet or set the selection.
        holdingsListContent(store, list, group, searchState, sheetState, kinds, c, nav, selectedState, this)
    }
    // The add sheet gets no holding; its close callback resets sheetState, and remember keeps that
    // lambda the same across recompositions.
    if (sheetState.value) HoldingFormSheet(group, null, remember(sheetState) { { sheetState.value = false } })
    // Only the id is kept, so each recomposition reads the holding's current data from the store.
    selectedState.value?.let { id ->
        val h = store.holding(id)
        // A selected holding that no longer exists clears the selection
        if (h == null) selectedState.value = null
        else HoldingFormSheet(group, h, remember(selectedState) { { selectedState.value = null } })
    }
}
