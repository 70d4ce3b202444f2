/*
 * The sync conflicts of the cloud's snapshot: for each, this phone's copy against the other one,
 * who changed it and when; settled whole (keep mine or take theirs) or field by field (mine, theirs
 * or a value typed in).
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncConflict
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncEngine
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** A field's value in one copy, as text. */
private fun valueOf(content: String?, field: String): String =
    SyncEngine.fieldValue(content, field)?.toString()?.trim('"') ?: "—"

/** Typed text as JSON of the same kind as the field's current value: a string quoted, else as typed. */
private fun customJson(c: SyncConflict, field: String, text: String): String {
    // The current value is looked up in my copy first, then in theirs.
    val current = SyncEngine.fieldValue(c.mine, field) ?: SyncEngine.fieldValue(c.theirs, field)
    // A non-string primitive such as 12.5 takes the trimmed text raw, so " 13 " becomes 13. A
    // string, a non-primitive or a missing value is quoted, so Food becomes "Food".
    return if ((current as? JsonPrimitive)?.isString == false) text.trim() else JsonPrimitive(text).toString()
}

/**
 * Lists one ConflictCard per conflict and, for a FIELDS conflict, a sheet that picks each field's
 * side. Every resolution runs through settle in the screen's coroutine scope.
 */
@Composable
fun ConflictsScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val cloud = store.cloud
    // Read again whenever the cloud publishes a new status.
    val conflicts = remember(store.cloudStatus) { cloud?.snapshot?.conflicts.orEmpty() }
    // Holds the conflict whose field-by-field sheet is open, or null when no sheet is open.
    var byField by remember { mutableStateOf<SyncConflict?>(null) }

    // The resolve block runs through showConflictResolution with the store, in a coroutine
    // launched in this screen's scope.
    fun settle(block: suspend () -> Boolean) {
        scope.launch { showConflictResolution(block, store) }
    }

    DetailScaffold("Conflicts", onBack = { nav.back() }) {
        // A missing cloud shows the same empty state as having no conflicts. Otherwise FIELDS
        // conflicts use resolveConflictSideTwo and resolveConflictSideOne for mine and theirs, and
        // the other types use Three and Four.
        if (cloud == null || conflicts.isEmpty()) {
            EmptyState(
                Icons.Rounded.TaskAlt, "No conflicts",
                "When the same item is changed on two phones at once, you'll choose which copy to keep here.",
            )
        } else conflicts.forEach { c ->
            ConflictCard(
                c, cloud,
                keepMine = {
                    settle { if (c.type == SyncConflict.FIELDS) resolveConflictSideTwo(cloud, c) else resolveConflictSideThree(cloud, c) }
                },
                takeTheirs = {
                    settle { if (c.type == SyncConflict.FIELDS) resolveConflictSideOne(cloud, c) else resolveConflictSideFour(cloud, c) }
                },
                byField = { byField = c },
            )
        }
    }

    // The sheet's state is keyed on the conflict id, so another conflict starts fresh, with every
    // field set to theirs.
    byField?.let { c ->
        val choices = remember(c.id) { mutableStateOf(c.fields.associateWith { "theirs" }) }
        val custom = remember(c.id) { mutableStateOf(emptyMap<String, String>()) }
        // Typed text stays kept per field even when the choice moves away from custom; only fields
        // set to custom use it on Apply.
        val typed = remember(c.id) { mutableStateOf(emptyMap<String, String>()) }
        // Apply closes the sheet first, then fills custom and passes the choices and custom state
        // holders to the resolver.
        FormSheet(c.title, onDismiss = { byField = null }, saveLabel = "Apply", onSave = {
            byField = null
            // Only a field set to a typed value carries one; it wins over mine and theirs.
            custom.value = typed.value.filterKeys { choices.value[it] == "custom" }.mapValues { (f, t) -> customJson(c, f, t) }
            cloud?.let { cs -> settle { resolveConflictFields(cs, c, choices, custom) } }
        }) {
            c.fields.forEach { f ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(f, style = WType.subStrong, color = W.c.text)
                    // getValue can't fail here because choices was built from this same c.fields
                    // list.
                    Segmented(
                        listOf("mine", "theirs", "custom"), choices.value.getValue(f),
                        {
                            when (it) {
                                "mine" -> "Mine: ${valueOf(c.mine, f)}"
                                "theirs" -> "Theirs: ${valueOf(c.theirs, f)}"
                                else -> "Other value"
                            }
                        },
                        Modifier.fillMaxWidth(),
                    ) { choices.value = choices.value + (f to it) }
                    // The text field shows only while the field's choice is custom.
                    if (choices.value.getValue(f) == "custom") FormSection {
                        item { FormTextField(typed.value[f].orEmpty(), { typed.value = typed.value + (f to it) }, "Value for $f") }
                    }
                }
            }
        }
    }
}

/**
 * The card shows who changed the item and when, a body that depends on the conflict type, and two
 * buttons whose labels also depend on the type.
 */
@Composable
private fun ConflictCard(c: SyncConflict, cloud: CloudSync, keepMine: () -> Unit, takeTheirs: () -> Unit, byField: () -> Unit) {
    val w = W.c
    val who = cloud.nameOf(c.theirBy)
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank title falls back to the record's kind.
        Text(c.title.ifBlank { c.kind }, style = WType.headline, color = w.text)
        Text("$who changed it · ${Fmt.mediumDate(c.theirAt)}, ${Fmt.time(c.theirAt)}", style = WType.foot, color = w.secondary)
        when (c.type) {
            SyncConflict.DELETED_REMOTELY -> Text("$who deleted it; you changed it on this phone.", style = WType.sub, color = w.text)
            SyncConflict.EDITED_REMOTELY -> Text("You deleted it; $who changed it.", style = WType.sub, color = w.text)
            else -> c.fields.forEach { f ->
                Text("$f: mine ${valueOf(c.mine, f)} · theirs ${valueOf(c.theirs, f)}", style = WType.sub, color = w.text)
            }
        }
        // Each type gets its own pair of labels; the first goes to keepMine and the second to
        // takeTheirs.
        val (mine, theirs) = when (c.type) {
            SyncConflict.DELETED_REMOTELY -> "Keep mine" to "Delete it"
            SyncConflict.EDITED_REMOTELY -> "Keep it deleted" to "Take theirs"
            else -> "Keep mine" to "Take theirs"
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SecondaryButton(mine, Modifier.weight(1f), onClick = keepMine)
            PrimaryButton(theirs, Modifier.weight(1f), onClick = takeTheirs)
        }
        // Field-by-field choice is offered only for a FIELDS conflict with more than one differing
        // field.
        if (c.type == SyncConflict.FIELDS && c.fields.size > 1) {
            TextButton(byField) { Text("Choose field by field", style = WType.body, color = w.link) }
        }
    }
}
