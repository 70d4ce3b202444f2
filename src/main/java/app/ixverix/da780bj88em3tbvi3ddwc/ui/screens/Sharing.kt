/*
 * Who a bill or holding is shared with inside the household. ShareRow shows the record's current
 * ShareMode and opens ShareRecordSheet, which saves the chosen mode through store.setSharing: a
 * personal record has no ShareInfo; the other modes keep their lower-case name as the scope
 * ("joint", "child", "named"), and only named sharing lists the picked members' ids.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InfoRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore

private fun shareModeOf(share: ShareInfo?): ShareMode =
    ShareMode.entries.firstOrNull { it.name.lowercase() == share?.scope } ?: ShareMode.PERSONAL

/** The record's sharing as one tappable row. */
@Composable
fun ShareRow(kind: String, id: String, onClick: () -> Unit) {
    val mode = shareModeOf(LocalStore.current.shareOf(kind, id))
    GroupedCard { item { InfoRow(Icons.Rounded.Groups, "Sharing", mode.label, onClick = onClick) } }
}

/** Picks who in the household sees the record; [title] names it in the record's history. */
@Composable
fun ShareRecordSheet(kind: String, id: String, title: String, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val household = store.cloudStatus.household
    val current = store.shareOf(kind, id)
    var mode by rememberSaveable { mutableStateOf(shareModeOf(current)) }
    var picked by rememberSaveable { mutableStateOf(current?.sharedWith.orEmpty()) }
    // Named sharing needs at least one member; without a household only personal can be saved.
    FormSheet(
        title = "Sharing",
        onDismiss = onDismiss,
        canSave = (household != null || mode == ShareMode.PERSONAL) && (mode != ShareMode.NAMED || picked.isNotEmpty()),
        onSave = {
            val share = household?.takeIf { mode != ShareMode.PERSONAL }?.let {
                ShareInfo(mode.name.lowercase(), it.id, if (mode == ShareMode.NAMED) picked else emptyList())
            }
            store.setSharing(kind, id, share, title)
            onDismiss()
        },
    ) {
        FormSection(footer = mode.help) {
            item { FormPicker("Shared with", ShareMode.entries, mode, labelOf = { it.label }, onSelect = { mode = it }) }
        }
        if (mode == ShareMode.NAMED) {
            FormSection("Members") {
                household?.members.orEmpty().filter { it.userId != store.accountID }.forEach { m ->
                    item {
                        FormToggle(m.name.ifBlank { "Member" }, m.userId in picked, { on ->
                            picked = if (on) picked + m.userId else picked - m.userId
                        }, subtitle = m.role)
                    }
                }
            }
        }
    }
}
