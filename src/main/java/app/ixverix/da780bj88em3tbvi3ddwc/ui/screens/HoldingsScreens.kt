/*
 * Shows the holdings of one group as a searchable list, with an add action and a form sheet for
 * adding or editing. Three saveable states drive it: whether the add sheet is open, the id of the
 * holding being edited, and the search text. The filtered list and its kinds are rebuilt on every
 * recomposition and passed to holdingsListContent.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanLimit
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.BillRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InfoRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SearchField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.bucketColor
import java.math.BigDecimal
import java.util.Locale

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
        holdingsListContent(store, list, group, sheetState, searchState, kinds, c, nav, selectedState)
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

/*
 * Renders the body of a holdings list for one group inside a column: a highlighted total card, a
 * search field, an empty state, one titled section per holding kind, and a closing hint. The UI
 * state lives in the passed MutableState holders: state opens the add sheet, state2 holds the
 * search text and state3 the id of the holding being edited. The store supplies the total, plan-limit checks,
 * deletion and toasts, and opening a holding pushes its route onto nav.
 */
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
    state3: MutableState<String?>,
) {
    // Header total
    val total = store.total(list.map { it.ownedValue to it.currency })
    // The total is built from each holding's ownedValue paired with its currency, formatted in
    // store.base, and the same result is handed to ConversionNote.
    Column(modifier = Modifier.card(hero = true), verticalArrangement = Arrangement.spacedBy(4.dp)) {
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
            text = state2.value,
            onTextChange = { setListQuery(state2, it) },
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
                if (store.allow(PlanLimit.HOLDINGS)) state.value = true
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
                            onClick = { nav.push(Routes.holding(h.id)) },
                            onEdit = { state3.value = h.id },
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

/*
 * Renders one holding as a tappable list row: a tap always calls onClick, and a long press opens
 * an edit/delete menu only when onEdit is supplied. The row's one piece of local state, menuOpen,
 * ties the long-press gesture to the DropdownMenu. The long press sets it to true, and dismissing
 * the menu or choosing either item sets it back to false before any callback runs.
 */
// Draws one holding with its icon, name, institution, owner badges and values,
// and a long-press menu for edit and delete.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HoldingRow(
  holding: Holding,
  onClick: () -> Unit,
  onEdit: (() -> Unit)? = null,
  onDelete: (() -> Unit)? = null
) {
  val c = W.c
  val haptics = LocalHapticFeedback.current
  // Each row keeps its own remembered menu flag, so opening one row's menu leaves the other rows
  // untouched.
  val menuState = remember { mutableStateOf(false) }
  var menuOpen by menuState
  // The Box holds both the row and the menu so that the DropdownMenu is positioned against this
  // row.
  Box {
    Row(
      Modifier.fillMaxWidth()
        .combinedClickable(onClick = onClick, onLongClick = if (onEdit != null) {
          {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            menuOpen = true
          }
        } else null)
        .padding(horizontal = 16.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      IconTile(holding.kind.icon, holdingTint(holding), 40.dp)
      // Weight 1f gives the text column whatever width is left after the icon, value column and
      // arrow, which lets a long name ellipsize instead of pushing the amounts off screen.
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(holding.name, style = WType.bodyMedium, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
          // A weight with fill = false lets a long institution shrink and ellipsize to leave room
          // for the badges, without stretching a short one.
          if (holding.institution.isNotEmpty()) Text(holding.institution, style = WType.foot, color = c.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
          // A CHILD holding shows childName, or "Child" when that is empty; every other
          // non-personal scope is labelled "Joint".
          if (holding.owner != OwnerScope.PERSONAL) Badge(if (holding.owner == OwnerScope.CHILD) holding.childName.ifEmpty { "Child" } else "Joint", Brand.blue)
          // toInt drops the fraction, so 62.5 is shown as "62% yours".
          if (holding.ownershipPercent < 100) Badge("${holding.ownershipPercent.toInt()}% yours", c.amberText)
        }
      }
      Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(Fmt.money(holding.ownedValue, holding.currency, true), style = WType.subStrong, color = c.text)
        // For partly owned holdings, the owned amount above is followed by the holding's full
        // value for context.
        if (holding.ownershipPercent < 100) Text("of ${Fmt.money(holding.value, holding.currency, true)}", style = WType.caption, color = c.secondary)
      }
      Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), tint = c.secondary)
    }
    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = c.raised) {
      // Each item closes the menu before calling its callback, so the menu does not stay open if
      // the callback navigates away or removes this holding.
      HoldingRowMenu(onEdit, onDelete, c, menuState)
    }
  }
}

/*
 * Supplies two pieces of a holding row: the items of its overflow menu and the owner label. The
 * menu shows Edit and Delete only for callbacks that are given, and ownerText joins the owner
 * scope with an ownership share below 100%.
 */
// Dropdown menu items for a holding row; each item closes the menu before running its action.
@Composable
private fun ColumnScope.HoldingRowMenu(
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    colors: WColors,
    showMenu: MutableState<Boolean>,
) {
    // Edit appears only when onEdit is non-null; if both callbacks are null the menu has no items.
    onEdit?.let { action ->
        DropdownMenuItem(
            text = { Text("Edit", color = colors.text, style = WType.body) },
            leadingIcon = { Icon(Icons.Rounded.Edit, null) },
            onClick = {
                showMenu.value = false
                action()
            },
        )
    }
    // Delete uses the coral text colour for both its label and its icon tint.
    onDelete?.let { action ->
        DropdownMenuItem(
            text = { Text("Delete", color = colors.coralText, style = WType.body) },
            leadingIcon = { Icon(Icons.Rounded.Delete, null, tint = colors.coralText) },
            onClick = {
                showMenu.value = false
                action()
            },
        )
    }
}

private fun ownerText(h: Holding): String {
    val scope = when (h.owner) {
        OwnerScope.PERSONAL -> "Personal"
        OwnerScope.JOINT -> "Joint"
        // An empty child name falls back to the bare "Child" label.
        OwnerScope.CHILD -> if (h.childName.isEmpty()) "Child" else "Child · ${h.childName}"
    }
    // toInt truncates the percent, so 62.5 for a joint holding gives "Joint · 62%", while 100 or
    // more shows the scope alone.
    return if (h.ownershipPercent < 100.0) "$scope · ${h.ownershipPercent.toInt()}%" else scope
}

/*
 * Shows the full record of one holding, looked up by id in the shared store on every composition.
 * It first draws a header card with the owned value and, for foreign currencies, a converted
 * amount. Below that come a card of attribute rows, a share row, the linked repayment bills and
 * explanatory notes. Three flags control the edit sheet, share sheet and delete dialog: the
 * overflow menu or the share row sets a flag, and the matching sheet or dialog clears it through
 * its close callback. A private helper leaves the screen, deletes the holding and shows a toast,
 * in that order.
 */

// Detail screen for one holding, with its edit form, share sheet and delete confirmation.
@Composable
fun HoldingDetailScreen(holdingID: String) {
    // The edit and share flags use rememberSaveable, so an open sheet survives recreation. The
    // delete flag uses plain remember, so the confirm dialog closes on recreation.
    val showEdit = rememberSaveable { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showShare = rememberSaveable { mutableStateOf(false) }
    val store = LocalStore.current
    val nav = LocalNav.current
    val colors = W.c
    // The lookup runs on every recomposition, so a holding deleted while this screen is open falls
    // into the not-found branch below.
    val h = store.holding(holdingID)
    if (h == null) {
        // Returning early keeps the rest of the screen from touching a null holding; the Back
        // action simply pops navigation.
        EmptyState(title = "Not found", icon = Icons.Rounded.Sell, message = "This item may have been deleted.", actionLabel = "Back") { nav.back() }
        return
    }

    DetailScaffold(h.name, onBack = { nav.back() }, actions = {
        val actions = listOf(
            MenuAction("Edit", Icons.Rounded.Edit) { showEdit.value = true },
            MenuAction("Delete", Icons.Rounded.Delete, destructive = true) { showDelete.value = true }
        )
        OverflowMenu(actions)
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
        GroupedCard(contentPadding = 70.dp) {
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
        // Sharing is offered only when the cloud status reports a household; its callback opens
        // the share sheet.
        if (store.cloudStatus.household != null) ShareRow("holding", h.id) { showShare.value = true }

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
    // These overlays are declared after the scaffold and read h, which the early return guarantees
    // is non-null.
    if (showEdit.value) HoldingFormSheet(h.group, h) { showEdit.value = false }
    if (showShare.value) ShareRecordSheet("holding", h.id, h.name) { showShare.value = false }
    if (showDelete.value) {
        ConfirmDialog(
            title = "Delete ${h.name}?",
            message = null,
            confirm = "Delete",
            onConfirm = { deleteHoldingAndLeave(nav, store, h) },
            onDismiss = { showDelete.value = false }
        )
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

/*
 * Shows a form sheet for adding or editing one holding in a group, keeping every field in saveable
 * state seeded from the given holding or from defaults. The amount label and guidance note are
 * derived from the group and the chosen kind. The typed amount is parsed to decide whether saving
 * is allowed, and the field state holders go to saveHolding on save and to
 * holdingFormSheetContent for layout.
 */
@Composable
fun HoldingFormSheet(group: HoldingGroup, holding: Holding?, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val c = W.c
    // A new holding starts with the first kind listed for this group.
    val kind = rememberSaveable { mutableStateOf(holding?.kind ?: HoldingKind.kinds(group).first()) }
    val name = rememberSaveable { mutableStateOf(holding?.name ?: "") }
    val institution = rememberSaveable { mutableStateOf(holding?.institution ?: "") }
    // The amount is kept as editable text, not a number, and is parsed again on every
    // recomposition below.
    val value = rememberSaveable { mutableStateOf(holding?.let { Fmt.editAmount(it.value) } ?: "") }
    val currency = rememberSaveable { mutableStateOf(holding?.currency ?: store.base) }
    // The ownership share is held as a Float percentage, and new holdings start at 100.
    val owned = rememberSaveable { mutableFloatStateOf((holding?.ownershipPercent ?: 100.0).toFloat()) }
    val owner = rememberSaveable { mutableStateOf(holding?.owner ?: OwnerScope.PERSONAL) }
    val childName = rememberSaveable { mutableStateOf(holding?.childName ?: "") }
    val valuationDate = rememberSaveable { mutableLongStateOf(holding?.valuationDate ?: DateUtil.now()) }
    val interestRate = rememberSaveable { mutableStateOf(holding?.interestRate?.toString() ?: "") }
    // The switch follows whether the holding already had a due date.
    val hasDueDate = rememberSaveable { mutableStateOf(holding?.dueDate != null) }
    // A date is seeded even when the switch is off, so turning it on shows today.
    val dueDate = rememberSaveable { mutableLongStateOf(holding?.dueDate ?: DateUtil.now()) }
    val notes = rememberSaveable { mutableStateOf(holding?.notes ?: "") }

    val amountLabel = when (group) {
        HoldingGroup.ASSET, HoldingGroup.INVESTMENT -> "Current value"
        HoldingGroup.LIABILITY -> "Outstanding balance"
        HoldingGroup.RECEIVABLE -> "Amount owed to you"
    }
    // The liability case is checked first, and the business note appears only for assets of kind
    // BUSINESS, so it changes as the kind is switched.
    val footnote = when {
        group == HoldingGroup.LIABILITY ->
            "Enter the principal still owed, not the monthly instalment. Track instalments as bills."
        group == HoldingGroup.ASSET && kind.value == HoldingKind.BUSINESS ->
            "Enter the full company valuation; your ownership share is applied below. Don't include company bank balances as personal cash."
        else -> "Use the full value; your ownership share is applied below."
    }
    val parsed = Fmt.parseDecimal(value.value)
    // Saving needs a non-blank name and an amount that parses; the interest-rate text is not
    // checked here.
    val canSave = name.value.isNotBlank() && parsed != null

    FormSheet(
        title = (if (holding == null) "New " else "Edit ") + group.singular.lowercase(),
        onDismiss = onDismiss,
        canSave = canSave,
        onSave = { saveHolding(parsed, group, holding, store, onDismiss, kind, name, currency, institution, owned, owner, childName, valuationDate, interestRate, hasDueDate, dueDate, notes) },
    ) {
        // The content runs in the sheet's receiver scope.
        holdingFormSheetContent(group, kind, name, institution, amountLabel, footnote, currency, value, valuationDate, owner, childName, c, owned, interestRate, hasDueDate, dueDate, notes)
    }
}

/*
 * The form body of HoldingFormSheet: type, name and institution; the amount with its currency and
 * date; ownership (not for receivables); a rate for liabilities and investments; an expected
 * repayment date for receivables; and notes. Every field reads and writes the state holder the
 * sheet owns, so saveHolding sees what was typed.
 */
@Composable
private fun ColumnScope.holdingFormSheetContent(
    group: HoldingGroup,
    kind: MutableState<HoldingKind>,
    name: MutableState<String>,
    institution: MutableState<String>,
    amountLabel: String,
    footnote: String,
    currency: MutableState<CurrencyCode>,
    value: MutableState<String>,
    valuationDate: MutableLongState,
    owner: MutableState<OwnerScope>,
    childName: MutableState<String>,
    c: WColors,
    owned: MutableFloatState,
    interestRate: MutableState<String>,
    hasDueDate: MutableState<Boolean>,
    dueDate: MutableLongState,
    notes: MutableState<String>,
) {
    // Type choices come from HoldingKind.kinds for this group. The second field's label
    // changes for receivables to match its use as "What for?".
    FormSection("Details") {
        item { FormPicker("Type", HoldingKind.kinds(group), kind.value, { it.label }, iconOf = { it.icon }, onSelect = { setKind(kind, it) }) }
        item { FormTextField(name.value, { setName(name, it) }, if (group == HoldingGroup.RECEIVABLE) "Who owes you?" else "Name") }
        item { FormTextField(institution.value, { institution.value = it }, if (group == HoldingGroup.RECEIVABLE) "What for?" else "Institution / description") }
    }
    // The section title and note come from the group-specific amountLabel and footnote.
    FormSection(amountLabel, footnote) {
        item { FormPicker("Currency", CurrencyCode.entries, currency.value, { it.name + " · " + it.currencyName }, onSelect = { setCurrency(currency, it) }) }
        item { FormTextField(value.value, { setAmount(value, it) }, amountLabel, keyboardType = KeyboardType.Decimal) }
        item { FormDateRow(if (group == HoldingGroup.LIABILITY) "Balance as of" else "Valued on", valuationDate.longValue, { valuationDate.longValue = it }) }
    }
    // Ownership is hidden for receivables, which matches their fixed 100 percent share on
    // save. The child's name field appears only while the CHILD scope is selected.
    if (group != HoldingGroup.RECEIVABLE) {
        FormSection("Ownership", "Only your share is counted in net worth.") {
            item { Box(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) { Segmented(OwnerScope.entries, owner.value, { it.label }, onSelect = { setOwner(owner, it) }) } }
            if (owner.value == OwnerScope.CHILD) item { FormTextField(childName.value, { setName(childName, it) }, "Child's name") }
            item { ShareSlider(owned, c) }
        }
    }
    // The rate field is shown only for liabilities, where it is labelled as an interest rate,
    // and for investments, where it is labelled as a yield.
    if (group == HoldingGroup.LIABILITY || group == HoldingGroup.INVESTMENT) {
        FormSection("Rate") {
            item { FormTextField(interestRate.value, { interestRate.value = it }, if (group == HoldingGroup.LIABILITY) "Interest rate % (optional)" else "Yield % (optional)", keyboardType = KeyboardType.Decimal) }
        }
    }
    // The expected-by date row appears only while the toggle is on.
    if (group == HoldingGroup.RECEIVABLE) {
        FormSection {
            item { FormToggle("Expected repayment date", hasDueDate.value, { setFlag(hasDueDate, it) }) }
            if (hasDueDate.value) item { FormDateRow("Expected by", dueDate.longValue, { dueDate.longValue = it }) }
        }
    }
    FormSection("Notes") { item { FormTextField(notes.value, { setNote(notes, it) }, "Optional", singleLine = false) } }
}

/*
 * Turns the holding form's Compose state holders into a saved Holding. Small readers unwrap single
 * states, and saveHolding lays every form value over an existing holding or a fresh one, upserts
 * it into the WealthStore, shows a toast and calls onSaved. Receivables always get full personal
 * ownership and are the only holdings that keep a due date.
 */
// Small state readers used by the holding form sheet, and the function that saves the resulting holding.

private fun selectedKind(state: MutableState<HoldingKind>): HoldingKind = state.value
private fun nameText(state: MutableState<String>): String = state.value
private fun noteText(state: MutableState<String>): String = state.value
private fun childName(state: MutableState<String>): String = state.value
private fun selectedCurrency(state: MutableState<CurrencyCode>): CurrencyCode = state.value
private fun sharePercent(state: MutableFloatState): Float = state.floatValue
private fun selectedOwner(state: MutableState<OwnerScope>): OwnerScope = state.value
private fun memo(state: MutableState<String>): String = state.value
private fun percentText(state: MutableState<String>): String = state.value
private fun hasDueDate(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun recordNumber(state: MutableLongState): Long = state.longValue

private fun dueDateMillis(state: MutableLongState): Long = state.longValue

private fun saveHolding(
    amount: BigDecimal?,
    group: HoldingGroup,
    existing: Holding?,
    store: WealthStore,
    onSaved: () -> Unit,
    kindState: MutableState<HoldingKind>,
    nameState: MutableState<String>,
    currencyState: MutableState<CurrencyCode>,
    institutionState: MutableState<String>,
    shareState: MutableFloatState,
    ownerState: MutableState<OwnerScope>,
    childNameState: MutableState<String>,
    recordState: MutableLongState,
    percentState: MutableState<String>,
    hasDueState: MutableState<Boolean>,
    dueDateState: MutableLongState,
    memoState: MutableState<String>,
) {
    // A null amount ends the call before anything is stored, so there is no toast and onSaved is
    // not called.
    amount ?: return
    val isReceivable = group == HoldingGroup.RECEIVABLE
    // An edit starts from the existing holding, so fields this form never sets survive the copy. A
    // new holding is seeded from the current kind, name, amount and currency.
    val base = existing ?: Holding(
        kind = kindState.value,
        name = nameState.value,
        value = amount,
        currency = currencyState.value,
    )
    // Interest text drops percent signs, trims, and reads a comma as the decimal point, so "5,5 %"
    // becomes 5.5; blank or unparseable text gives null. Child name is kept only while the owner
    // state is CHILD, otherwise it is blank.
    val saved = base.copy(
        kind = kindState.value,
        name = nameState.value.trim(),
        institution = institutionState.value,
        value = amount,
        currency = currencyState.value,
        ownershipPercent = if (isReceivable) 100.0 else shareState.floatValue.toDouble(),
        owner = if (isReceivable) OwnerScope.PERSONAL else ownerState.value,
        childName = if (ownerState.value == OwnerScope.CHILD) childNameState.value else "",
        valuationDate = recordNumber(recordState),
        interestRate = percentText(percentState).replace("%", "").trim().replace(",", ".").toDoubleOrNull(),
        dueDate = if (isReceivable && hasDueState.value) dueDateState.longValue else null,
        notes = memoState.value,
    )
    store.upsertHolding(saved)
    // The toast names the trimmed name with "added" for a new holding and says "Saved" for an
    // edit; onSaved runs only after the store and the toast.
    store.showToast(if (existing == null) "${saved.name} added" else "Saved")
    onSaved()
}

/*
 * Renders the holding form's share-percentage slider and supplies one-line setters that write list
 * and form values into Compose state holders. The slider reads its position through sharePercent
 * and writes back into the same MutableFloatState it was given, so the label and thumb recompose
 * from one shared value. Each setter takes the state holder and the new value, so String, enum,
 * Float and Long fields are all updated the same way.
 */
// Share-percentage slider used in the holding form; values snap to whole percents.
@Composable
private fun ShareSlider(pct: MutableFloatState, colors: WColors) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row {
            Text("Your share", color = colors.text, style = WType.body, modifier = Modifier.weight(1f))
            // The label truncates with toInt, so a stored 57.0 shows as "57%".
            Text("${sharePercent(pct).toInt()}%", color = colors.secondary, style = WType.body)
        }
        // onValueChange truncates toward zero: a drag landing at 42.9 stores 42.0. Because the
        // range starts at 1, the stored value stays within 1 to 100.
        Slider(
            value = sharePercent(pct),
            onValueChange = { pct.floatValue = it.toInt().toFloat() },
            valueRange = 1f..100f,
            colors = SliderDefaults.colors(
                thumbColor = Brand.emerald,
                activeTrackColor = Brand.emerald,
                inactiveTrackColor = colors.raised,
            ),
        )
    }
}

// State setters used by the holdings list and the holding form.
private fun setListQuery(state: MutableState<String>, value: String) { state.value = value }
/**
 * Each setter replaces the held value outright, so composables reading that state recompose with
 * the new value.
 */
private fun setListSortKey(state: MutableState<String>, value: String) { state.value = value }
private fun setKind(state: MutableState<HoldingKind>, value: HoldingKind) { state.value = value }
private fun setName(state: MutableState<String>, value: String) { state.value = value }
private fun setSymbol(state: MutableState<String>, value: String) { state.value = value }
private fun setAmount(state: MutableState<String>, value: String) { state.value = value }
private fun setCurrency(state: MutableState<CurrencyCode>, value: CurrencyCode) { state.value = value }
/**
 * Unlike the slider, this stores the value exactly as given, without truncation; 33.5 stays 33.5.
 */
private fun setSharePercent(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setOwner(state: MutableState<OwnerScope>, value: OwnerScope) { state.value = value }
private fun setAccount(state: MutableState<String>, value: String) { state.value = value }
/**
 * Units and cost basis are held as whole Long values in MutableLongState, not as text.
 */
private fun setUnits(state: MutableLongState, value: Long) { state.longValue = value }
private fun setPriceText(state: MutableState<String>, value: String) { state.value = value }
private fun setCostBasis(state: MutableLongState, value: Long) { state.longValue = value }
private fun setNote(state: MutableState<String>, value: String) { state.value = value }
