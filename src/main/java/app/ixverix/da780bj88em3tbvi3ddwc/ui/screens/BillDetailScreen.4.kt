/*
 * Shows the action area of a bill's detail view. One composable picks a layout from the bill's
 * status and turns taps into calls on callbacks the caller supplies. A completed bill gets a plain
 * paid-off label with nothing to tap. An active bill gets a payment button and a menu of deferral
 * actions. Any other status gets a single resume button.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Verified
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
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillStatus
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

// The action bar for a bill, which switches between its buttons according to the bill's status.
@Composable
private fun ActionBar(bill: Bill, onRecord: () -> Unit, onSkip: () -> Unit, onSnooze: (Int) -> Unit, onResume: () -> Unit) {
    // The theme colours are read once here and used by every branch.
    val c = W.c
    // Only COMPLETED and ACTIVE are matched by name, so every other status falls through to the
    // resume button.
    when (bill.status) {
        // This branch has no clickable element, so a completed bill never fires any callback.
        BillStatus.COMPLETED -> Row(
            modifier = Modifier.fillMaxWidth().height(54.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Verified, null, tint = c.positive)
            Spacer(Modifier.size(8.dp))
            Text("Paid off", color = c.positive, style = WType.headline)
        }
        // The weights split the width left after the 10dp gap in the ratio 1.6 to 1, giving the
        // payment button about 62% and Later about 38%.
        BillStatus.ACTIVE -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryButton("Record payment", Modifier.weight(1.6f), Icons.Rounded.Check, onClick = onRecord)
            // "Later" opens a menu with the remaining actions.
            var menu by remember { mutableStateOf(false) }
            // The Box anchors the dropdown to the Later button.
            Box(Modifier.weight(1f)) {
                SecondaryButton("Later", Modifier.fillMaxWidth(), Icons.Rounded.Schedule, onClick = { menu = true })
                // Dismissing from outside only closes the menu and calls no callback.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = c.raised) {
                    // Each item closes the menu before running its callback, so the menu does not
                    // stay open after a choice.
                    DropdownMenuItem(
                        text = { Text("Skip this one", color = c.textPrimary) },
                        leadingIcon = { Icon(Icons.Rounded.FastForward, null, tint = c.textSecondary) },
                        onClick = { menu = false; onSkip() },
                    )
                    // onSnooze receives a number of days: 3 here and 7 for the week option below.
                    DropdownMenuItem(
                        text = { Text("Snooze 3 days", color = c.textPrimary) },
                        leadingIcon = { Icon(Icons.Rounded.Schedule, null, tint = c.textSecondary) },
                        onClick = { menu = false; onSnooze(3) },
                    )
                    DropdownMenuItem(
                        text = { Text("Snooze 1 week", color = c.textPrimary) },
                        leadingIcon = { Icon(Icons.Rounded.Schedule, null, tint = c.textSecondary) },
                        onClick = { menu = false; onSnooze(7) },
                    )
                }
            }
        }
        else -> PrimaryButton("Resume bill", icon = Icons.Rounded.PlayArrow, onClick = onResume)
    }
}
