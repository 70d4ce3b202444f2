/*
 * Who a bill or holding is shared with in the household: a row for the detail screens that shows
 * the current audience (and a shared record's change history), and a sheet that sets it through
 * the store. The four audiences are ShareMode's; no share at all is personal, and named members
 * are picked from the household.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.History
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
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.NavRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand

private fun shareModeOf(share: ShareInfo?): ShareMode = when (share?.scope) {
    ShareInfo.JOINT -> ShareMode.JOINT
    ShareInfo.CHILD -> ShareMode.CHILD
    ShareInfo.NAMED -> ShareMode.NAMED
    else -> ShareMode.PERSONAL
}

@Composable
fun ShareRow(kind: String, localId: String, onClick: () -> Unit) {
    val store = LocalStore.current
    val nav = LocalNav.current
    val share = store.shareOf(kind, localId)
    val mode = shareModeOf(share)
    // A shared record's own changes in the household, once it has a cloud record.
    val recordId = share?.let { store.cloud?.recordId(kind, localId) }
    GroupedCard {
        item { NavRow(Icons.Rounded.Group, "Shared with", mode.help, mode.label, Brand.blue, onClick) }
        if (recordId != null) item {
            NavRow(Icons.Rounded.History, "Change history", "Who changed it and when", "", Brand.violet) { nav.push(Routes.cloudHistory(recordId)) }
        }
    }
}

@Composable
fun ShareRecordSheet(kind: String, localId: String, title: String, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val household = store.cloudStatus.household
    val current = store.shareOf(kind, localId)
    var mode by rememberSaveable { mutableStateOf(shareModeOf(current)) }
    var named by rememberSaveable { mutableStateOf(current?.sharedWith.orEmpty()) }
    val canSave = household != null && (mode != ShareMode.NAMED || named.isNotEmpty())
    FormSheet("Share $title", onDismiss, canSave = canSave, onSave = {
        val share = household?.let { h ->
            when (mode) {
                ShareMode.PERSONAL -> null
                ShareMode.JOINT -> ShareInfo(ShareInfo.JOINT, h.id)
                ShareMode.CHILD -> ShareInfo(ShareInfo.CHILD, h.id)
                ShareMode.NAMED -> ShareInfo(ShareInfo.NAMED, h.id, named)
            }
        }
        store.setSharing(kind, localId, share, title)
        onDismiss()
    }) {
        FormSection("Who can see it", mode.help) {
            item { FormPicker("Shared with", ShareMode.entries, mode, { it.label }, onSelect = { mode = it }) }
        }
        if (mode == ShareMode.NAMED) {
            FormSection("Members") {
                household?.members.orEmpty().forEach { m ->
                    item { FormToggle(m.name, m.userId in named, { on -> named = if (on) named + m.userId else named - m.userId }) }
                }
            }
        }
    }
}
