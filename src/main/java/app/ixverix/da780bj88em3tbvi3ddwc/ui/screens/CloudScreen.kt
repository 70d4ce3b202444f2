/*
 * Cloud sync: the state the store's cloudStatus reports, turning sync on with the account password
 * (and showing the recovery code once), unlocking it on another phone with the password or the
 * recovery code, a new recovery code behind ReauthGate, sync now, and links to the household,
 * conflicts, recently deleted items, the change history and the plans.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.SyncProblem
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SetupResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncFix
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncPhase
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InfoRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.NavRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import kotlinx.coroutines.launch

/**
 * RecoveryField is shown unmasked with an ASCII keyboard; PasswordField keeps SecretSpec's other
 * defaults.
 */
private val PasswordField = SecretSpec("Account password")
private val RecoveryField = SecretSpec("Recovery code", secret = false, keyboard = KeyboardType.Ascii)

/** The forms this screen opens: each asks for its fields and runs one store call. */
private enum class CloudForm { TURN_ON, UNLOCK, RECOVERY, NEW_CODE }

/**
 * The when covers every SyncPhase without an else, so a new phase won't compile until it gets a
 * look here.
 */
private fun phaseLook(phase: SyncPhase): PhaseLook = when (phase) {
    SyncPhase.OFF -> PhaseLook(Icons.Rounded.CloudOff, Brand.slate, "Cloud sync is off")
    SyncPhase.NEEDS_SETUP -> PhaseLook(Icons.Rounded.Cloud, Brand.blue, "Sync isn't on yet")
    SyncPhase.NEEDS_UNLOCK -> PhaseLook(Icons.Rounded.Lock, Brand.amber, "Unlock sync on this phone")
    SyncPhase.SYNCING -> PhaseLook(Icons.Rounded.Sync, Brand.blue, "Syncing…")
    SyncPhase.SYNCED -> PhaseLook(Icons.Rounded.CloudDone, Brand.emerald, "Up to date")
    SyncPhase.OFFLINE -> PhaseLook(Icons.Rounded.CloudOff, Brand.slate, "Offline")
    SyncPhase.ATTENTION -> PhaseLook(Icons.Rounded.ErrorOutline, Brand.coral, "Needs attention")
}

/** The message for a setup or unlock result that didn't succeed; null for one that did. */
private fun setupProblem(r: SetupResult): String? = when (r) {
    is SetupResult.Created, SetupResult.Unlocked -> null
    SetupResult.NeedsUnlock -> "Sync is already on for this account. Unlock it with your password."
    // A Failed result is told apart only by its code: "password" gets its own message, and every
    // other code reads as the cloud being unreachable.
    SetupResult.WrongSecret -> "That didn't match. Check it and try again."
    is SetupResult.Failed ->
        if (r.code == "password") "Your account password isn't right."
        else "The cloud couldn't be reached. Try again."
}

/**
 * Everything here is driven by store.cloudStatus. The phase picks the status look, the setup or
 * unlock buttons and whether the sync details show. form picks which SecretSheet is open, and
 * reauth guards the new-code form behind ReauthGate.
 */
@Composable
fun CloudScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val s = store.cloudStatus
    val look = phaseLook(s.phase)
    // form is the one sheet open, or none; reauth shows the password check that comes before
    // NEW_CODE.
    var form by remember { mutableStateOf<CloudForm?>(null) }
    var reauth by remember { mutableStateOf(false) }
    // Shown once, right after it is made; it is never stored.
    var recoveryCode by remember { mutableStateOf<String?>(null) }
    // Sync counts as on in these four phases. OFF, NEEDS_SETUP and NEEDS_UNLOCK leave out the sync
    // details, the household links and the new-code button.
    val on = s.phase in setOf(SyncPhase.SYNCING, SyncPhase.SYNCED, SyncPhase.OFFLINE, SyncPhase.ATTENTION)

    DetailScaffold("Cloud sync", onBack = { nav.back() }) {
        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            IconTile(look.icon, look.tint, 56.dp)
            Text(look.title, style = WType.title3, color = c.text)
            s.message?.let { Text(it, style = WType.sub, color = c.secondary) }
            // This waiting note appears only while waitingForKey is set and there is no status
            // message; a message takes its place.
            if (s.waitingForKey && s.message == null) {
                Text("Waiting for an Owner or Admin's phone to share the household key.", style = WType.sub, color = c.secondary)
            }
            // Only RESOLVE, RETRY and STORAGE offer a button; any other fix shows nothing.
            when (s.fix) {
                SyncFix.RESOLVE -> PrimaryButton("Resolve conflicts") { nav.push("conflicts") }
                SyncFix.RETRY -> PrimaryButton("Try again") { store.syncNow() }
                SyncFix.STORAGE -> PrimaryButton("Manage documents") { nav.push("documents") }
                else -> Unit
            }
        }

        recoveryCode?.let { code ->
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Your recovery code", style = WType.headline, color = c.text)
                Text(code, style = WType.title3, color = c.text)
                Text(
                    "Write it down and keep it somewhere safe. With it you can open your cloud copy if you forget your password. It won't be shown again.",
                    style = WType.foot, color = c.secondary,
                )
                PrimaryButton("I've saved it", Modifier.fillMaxWidth()) { recoveryCode = null }
            }
        }

        // Setup is offered only in NEEDS_SETUP, and the two unlock paths only in NEEDS_UNLOCK.
        when (s.phase) {
            SyncPhase.NEEDS_SETUP ->
                PrimaryButton("Turn on sync", Modifier.fillMaxWidth()) { form = CloudForm.TURN_ON }
            SyncPhase.NEEDS_UNLOCK -> {
                PrimaryButton("Unlock with password", Modifier.fillMaxWidth()) { form = CloudForm.UNLOCK }
                SecondaryButton("Use recovery code", Modifier.fillMaxWidth()) { form = CloudForm.RECOVERY }
            }
            else -> Unit
        }

        if (on) {
            GroupedCard {
                item {
                    InfoRow(Icons.Rounded.Schedule, "Last sync",
                        s.lastSyncAt?.let { "${Fmt.mediumDate(it)}, ${Fmt.time(it)}" } ?: "Not yet")
                }
                item { InfoRow(Icons.Rounded.CloudUpload, "Waiting to upload", "${s.pending}") }
            }
            PrimaryButton("Sync now", Modifier.fillMaxWidth(), icon = Icons.Rounded.Sync) { store.syncNow() }
            GroupedCard(contentPadding = 68.dp) {
                item {
                    // The subtitle shows the number of waiting invites when there are any, and
                    // otherwise a fixed hint.
                    val sub = if (s.incoming.isNotEmpty()) "${s.incoming.size} invite(s) waiting" else "Share bills and records"
                    NavRow(Icons.Rounded.Groups, "Household", sub, s.household?.name ?: "", Brand.blue) { nav.push("household") }
                }
                item { NavRow(Icons.Rounded.SyncProblem, "Conflicts", "Copies that differ", "${s.conflicts}", Brand.amber) { nav.push("conflicts") } }
                item { NavRow(Icons.Rounded.DeleteOutline, "Recently deleted", "Last 30 days", "", Brand.coral) { nav.push("recentlyDeleted") } }
                item { NavRow(Icons.Rounded.History, "History", "Changes in your household", "", Brand.violet) { nav.push("cloudHistory") } }
            }
            // This doesn't open the form itself; it opens ReauthGate first, and a pass sets form
            // to NEW_CODE.
            SecondaryButton("New recovery code", Modifier.fillMaxWidth()) { reauth = true }
        } else if (s.incoming.isNotEmpty()) {
            // When sync isn't on, the household link still shows, but only while invites are
            // waiting.
            GroupedCard {
                item { NavRow(Icons.Rounded.Groups, "Household", "${s.incoming.size} invite(s) waiting", "", Brand.blue) { nav.push("household") } }
            }
        }
        // The Plans link shows in every phase.
        GroupedCard {
            item { NavRow(Icons.Rounded.WorkspacePremium, "Plans", "Family plan for households", "", Brand.emerald) { nav.push("plans") } }
        }
    }

    if (reauth) {
        ReauthGate(store, "Make a new recovery code", onPassed = { form = CloudForm.NEW_CODE }, onDismiss = { reauth = false })
    }

    // Each submit calls one store method and returns setupProblem's message, so success leaves no
    // error. Only a successful result sets form to null and closes the sheet.
    when (form) {
        CloudForm.TURN_ON -> SecretSheet(
            "Turn on sync", "Turn on", listOf(PasswordField),
            "Your data is encrypted on this phone with your account password before it is uploaded.",
            onDismiss = { form = null },
        ) { (pw) ->
            val r = store.turnOnSync(pw)
            // Created carries the new recovery code. It is kept for the card above and the sheet
            // closes.
            if (r is SetupResult.Created) { recoveryCode = r.recoveryCode; form = null }
            setupProblem(r)
        }
        CloudForm.UNLOCK -> SecretSheet(
            "Unlock sync", "Unlock", listOf(PasswordField), null, onDismiss = { form = null },
        ) { (pw) ->
            val r = store.unlockSync(pw)
            // Any other result leaves the unlock sheet open with the message from setupProblem.
            if (r == SetupResult.Unlocked) form = null
            setupProblem(r)
        }
        // The destructured values come in the order of the specs list: the recovery code first,
        // then the password.
        CloudForm.RECOVERY -> SecretSheet(
            "Use recovery code", "Unlock", listOf(RecoveryField, PasswordField),
            "Your cloud copy will be re-locked with your current account password.",
            onDismiss = { form = null },
        ) { (code, pw) ->
            val r = store.unlockSyncWithRecovery(code.trim(), pw)
            // The code is trimmed so stray spaces around a pasted code don't cause a mismatch; the
            // password is passed as typed.
            if (r == SetupResult.Unlocked) form = null
            setupProblem(r)
        }
        CloudForm.NEW_CODE -> SecretSheet(
            "New recovery code", "Make code", listOf(PasswordField),
            "Your old recovery code stops working.", onDismiss = { form = null },
        ) { (pw) ->
            val r = store.replaceRecoveryCode(pw)
            // Like turning sync on, a Created result shows the new code once and closes the sheet.
            if (r is SetupResult.Created) { recoveryCode = r.recoveryCode; form = null }
            setupProblem(r)
        }
        null -> Unit
    }
}

/** A text field for one SecretSpec, masked when the spec says it is secret. */
@Composable
internal fun SecretField(spec: SecretSpec, value: String, onValueChange: (String) -> Unit) {
    // The field is always a single line, full width, with the keyboard type the spec asks for.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        label = { Text(spec.label) },
        singleLine = true,
        visualTransformation = if (spec.secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = spec.keyboard),
    )
}

/**
 * A sheet asking for the given fields; [submit] gets their values in order and answers an error to
 * show, or null.
 */
@Composable
private fun SecretSheet(
    title: String,
    action: String,
    specs: List<SecretSpec>,
    note: String?,
    onDismiss: () -> Unit,
    submit: suspend (List<String>) -> String?,
) {
    val c = W.c
    val scope = rememberCoroutineScope()
    // There is one entry per spec, starting empty, and index i always belongs to specs[i].
    val values = remember { mutableStateListOf(*Array(specs.size) { "" }) }
    var error by remember { mutableStateOf<String?>(null) }
    // While a submit is running Save is disabled, so a second tap can't start another store call.
    var working by remember { mutableStateOf(false) }
    // Save clears the old error and runs submit in the sheet's scope. Its answer becomes the new
    // error, or null, and working is reset afterwards.
    FormSheet(
        title, onDismiss, saveLabel = action,
        canSave = !working && values.all { it.isNotBlank() },
        onSave = {
            working = true
            error = null
            scope.launch { error = submit(values.toList()); working = false }
        },
    ) {
        // Typing in any field clears the error shown under the fields.
        specs.forEachIndexed { i, spec -> SecretField(spec, values[i]) { values[i] = it; error = null } }
        // The error is shown above the note.
        error?.let { Text(it, style = WType.foot, color = c.coralText) }
        note?.let { Text(it, style = WType.foot, color = c.secondary) }
    }
}
