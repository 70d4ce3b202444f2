/*
 * Supplies two pieces of a holding row: the items of its overflow menu and the owner label. The
 * menu shows Edit and Delete only for callbacks that are given, and ownerText joins the owner
 * scope with an ownership share below 100%.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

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
