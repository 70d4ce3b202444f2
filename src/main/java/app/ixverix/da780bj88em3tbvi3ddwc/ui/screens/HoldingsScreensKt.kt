/*
 * Renders the body of a holdings list for one group inside a column: a highlighted total card, a
 * search field, an empty state, one titled section per holding kind, and a closing hint. The UI
 * state lives in the passed MutableState holders, which are read and written through query,
 * setQuery, setAddOpen and setSelectedId. The store supplies the total, plan-limit checks,
 * deletion and toasts, and opening a holding pushes its route onto nav.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanLimit
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SearchField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/**
 * Body of the holdings list: the header total, the search field, the empty state,
 * and one grouped card per holding kind with a row per holding.
 */
@Composable
private fun ColumnScope.holdingsListContent(
    store: WealthStore,
    list: List<Holding>,
    group: HoldingGroup,
    state: MutableState<Boolean>,
    state2: MutableState<String>,
    groups: List<HoldingKind>,
    t: WColors,
    nav: Nav,
    state3: MutableState<String>,
) {
    // Header total
    val total = store.total(list.map { it.ownedValue to it.currency })
    // The total is built from each holding's ownedValue paired with its currency, formatted in
    // store.base, and the same result is handed to ConversionNote.
    Column(modifier = Modifier.card(highlight = true), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the LIABILITY group gets the "owed" wording.
        Text(
            text = if (group == HoldingGroup.LIABILITY) "Total owed (your share)" else "Total (your share)",
            style = WType.sub, color = t.secondary,
        )
        Text(
            text = Fmt.money(total.total, store.base), style = WType.hero.copy(fontSize = 30.sp), color = t.text,
            maxLines = 1,
        )
        ConversionNote(total, store.base)
    }

    // Search
    if (store.holdingsIn(group).isNotEmpty()) {
        // Visibility is decided by the group's holdings in the store rather than by `list`, so the
        // field does not depend on `list` having entries.
        SearchField(
            text = query(state2),
            onTextChange = { setQuery(state2, it) },
            placeholder = "Search ${group.label.lowercase()}",
        )
    }

    // The add action opens the add state only when store.allow(PlanLimit.HOLDINGS) returns true;
    // otherwise the tap changes nothing here.
    if (list.isEmpty()) {
        EmptyState(
            icon = group.icon, title = "No ${group.label.lowercase()} yet",
            message = emptyMessage(group),
            actionLabel = "Add ${group.singular.lowercase()}",
            onAction = {
                if (store.allow(PlanLimit.HOLDINGS)) setAddOpen(state, true)
            },
        )
    }

    // Every kind in `groups` gets a section in the given order, even one with no matching
    // holdings, whose card then has no rows.
    for (kind in groups) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle(kind.label)
            GroupedCard(rowMinHeight = 68.dp) {
                // This shadows the parameter: with five holdings of which two have this kind, the
                // section shows exactly those two rows.
                val list = list.filter { it.kind == kind }
                for (h in list) {
                    item {
                        // Delete removes the holding first, then toasts using the captured h, so
                        // its name is still available.
                        HoldingRow(
                            holding = h,
                            onOpen = { nav.push(Routes.holding(h.id)) },
                            onSelect = { setSelectedId(state3, h.id) },
                            onDelete = { store.deleteHolding(h.id); store.showToast("${h.name} deleted", ToastKind.DELETE) },
                        )
                    }
                }
            }
        }
    }

    // The long-press hint appears only when at least one row can be shown.
    if (list.isNotEmpty()) {
        Text(
            text = "Long-press a record to edit or delete it.",
            style = WType.caption, color = t.secondary,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}
