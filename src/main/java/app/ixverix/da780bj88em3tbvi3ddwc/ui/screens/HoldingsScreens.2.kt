/*
 * Renders one holding as a tappable list row: a tap always calls onClick, and a long press opens
 * an edit/delete menu only when onEdit is supplied. The row's one piece of local state, menuOpen,
 * ties the long-press gesture to the DropdownMenu. The long press sets it to true, and dismissing
 * the menu or choosing either item sets it back to false before any callback runs.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.getIcon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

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
  var menuOpen by remember { mutableStateOf(false) }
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
      IconTile(getIcon(holding.kind), holdingTint(holding), 40.dp)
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
      if (onEdit != null) DropdownMenuItem(text = { Text("Edit", color = c.text) }, leadingIcon = { Icon(Icons.Rounded.Edit, null, Modifier.size(18.dp), tint = c.text) }, onClick = { menuOpen = false; onEdit() })
      if (onDelete != null) DropdownMenuItem(text = { Text("Delete holding", color = c.negative) }, leadingIcon = { Icon(Icons.Rounded.Delete, null, Modifier.size(18.dp), tint = c.negative) }, onClick = { menuOpen = false; onDelete() })
    }
  }
}
