/*
 * A one-line cloud status for the home tab: an icon and a short label for the sync phase, tinted
 * by how much it needs the user. It shows nothing while sync is off in this build, and a tap opens
 * the cloud screen.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudStatus
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncPhase
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.pressable
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/**
 * Maps status.phase to an icon, a label and a tint, then draws them as one pressable row. Only
 * SYNCED, OFFLINE and ATTENTION let status.message replace the default label. Setup and unlock use
 * the link and amber tints, and errors use coral.
 */
@Composable
fun SyncIndicator(status: CloudStatus, onClick: () -> Unit) {
    val c = W.c
    val (icon, label, tint) = when (status.phase) {
        // Returning from the composable draws nothing at all for OFF, not even an empty row.
        SyncPhase.OFF -> return
        SyncPhase.NEEDS_SETUP -> Triple(Icons.Rounded.CloudUpload, "Back up to the cloud", c.link)
        SyncPhase.NEEDS_UNLOCK -> Triple(Icons.Rounded.Lock, "Unlock cloud sync", c.amberText)
        SyncPhase.SYNCING -> Triple(Icons.Rounded.CloudSync, "Syncing…", c.secondary)
        // A non-null status.message replaces "Synced"; otherwise the default label shows.
        SyncPhase.SYNCED -> Triple(Icons.Rounded.CloudDone, status.message ?: "Synced", c.positive)
        SyncPhase.OFFLINE -> Triple(Icons.Rounded.CloudOff, status.message ?: "You're offline.", c.amberText)
        SyncPhase.ATTENTION -> Triple(Icons.Rounded.ErrorOutline, status.message ?: "Sync needs attention", c.coralText)
    }
    Row(
        Modifier.pressable(onClick = onClick).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the label beside it carries the meaning.
        Icon(icon, null, Modifier.size(16.dp), tint)
        // maxLines = 1 keeps a long status message to a single line.
        Text(label, style = WType.foot, color = tint, maxLines = 1)
    }
}
