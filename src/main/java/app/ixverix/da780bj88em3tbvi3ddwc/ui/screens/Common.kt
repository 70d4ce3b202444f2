/*
 * Shared screen helpers: opening a vault document in another app through a FileProvider URI, an
 * overflow action menu, confirmation dialogs, a note on how a mixed-currency total was converted,
 * and a re-authentication flow. ReauthGate tries the system prompt first and switches to
 * PasswordCheckDialog when the prompt isn't available, reports an error, or passwordOnly is set.
 * PasswordCheckDialog runs its suspend check in a coroutine and uses a working flag to block
 * repeat submits and dismissal while the check runs. Every dialog button calls onDismiss before
 * its own callback.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthResult
import app.ixverix.da780bj88em3tbvi3ddwc.data.ConvertedTotal
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.security.SystemAuth
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

import kotlinx.coroutines.launch

/** MIME types offered for vault documents. */
internal val DocumentMimeTypes = arrayOf("application/pdf", "image/*", "*/*")

/**
 * Opens an attached document in a viewer that isn't part of this app, via the
 * FileProvider (the file inside the private dir isn't world-readable, so other
 * apps can't read it directly).
 */
internal fun openDocument(context: Context, store: WealthStore, doc: VaultDocument) {
    // Prefer the local copy; fetch it from the cloud when possible before
    // falling back to the sample-file notice.
    if (!store.hasFile(doc)) {
        // A fetch is tried only when the document has a stored file name and the store can reach
        // the cloud. The callback re-enters openDocument only if the file now exists, so that
        // second pass goes straight to the local-copy path and cannot start another fetch. If the
        // file is still absent afterwards, the callback does nothing.
        if (doc.storedFileName.isNotEmpty() && store.canFetchFromCloud) {
            store.fetchDocumentThen(doc) { if (store.hasFile(doc)) openDocument(context, store, doc) }
            return
        }
        // Reached when there is no local file and either no stored file name or no cloud access.
        store.showToast("Sample file — attach your own to preview", ToastKind.INFO)
        return
    }
    val file = store.openableCopy(doc)
    // A null copy ends here with a warning, and the document stays in the store.
    if (file == null) {
        store.showToast("This document couldn't be opened. It's still in your vault.", ToastKind.WARNING)
        return
    }
    // This runs before the chooser starts, so the lock hears about the external app before that
    // app comes to the front.
    store.lock.expectExternal()
    // The authority is the package name plus ".files". It must match a FileProvider authority
    // declared for the app, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, doc.mimeType.ifEmpty { context.contentResolver.getType(uri) ?: "*/*" })
        // NEW_TASK allows starting from a Context that isn't an Activity. The read grant lets the
        // receiving app open the content URI even though the file isn't world-readable.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // The chooser is a separate intent, so it needs its own NEW_TASK flag.
        context.startActivity(Intent.createChooser(view, doc.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // Thrown when no activity matches the intent, so the user gets a toast and the app does
        // not crash.
        store.showToast("No app can open this file", ToastKind.WARNING)
    }
}

/**
 * Reveal-on-demand action menu behind a "more" icon button.
 */
@Composable
fun OverflowMenu(actions: List<MenuAction>, label: String = "More actions") {
    // Whether the menu is open. This is local state for this menu only and resets when the
    // composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    val c = W.c
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Rounded.MoreVert, label, tint = c.text)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = c.raised,
        ) {
            // Each item closes the menu before running its action, so an action that opens a
            // dialog or navigates away doesn't leave the menu showing. Destructive actions use
            // coral for both the label and the icon.
            actions.forEach { action ->
                DropdownMenuItem(
                    text = { Text(action.label, color = if (action.destructive) c.coralText else c.text, style = WType.body) },
                    leadingIcon = { Icon(action.icon, null, tint = if (action.destructive) c.coralText else c.secondary) },
                    onClick = {
                        expanded = false
                        action.onClick()
                    },
                )
            }
        }
    }
}

/**
 * Material alert for confirmations, rendered with the app's surface colors.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String?,
    confirm: String,
    destructive: Boolean = true,
    secondary: String? = null,
    onSecondary: (() -> Unit)? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = W.c
    // When message is null, the text slot is null, so the dialog has no body. The confirm button
    // calls onDismiss and then onConfirm, so the caller can clear its dialog state before the
    // action runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = c.text, style = WType.title3) },
        text = message?.let { { Text(it, color = c.secondary, style = WType.sub) } },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) {
                Text(
                    confirm,
                    color = if (destructive) c.coralText else Brand.emerald,
                    style = WType.headline,
                )
            }
        },
        dismissButton = {
            if (secondary != null && onSecondary != null) {
                // The dismiss slot becomes the secondary action only when both secondary and
                // onSecondary are given. Otherwise it is a plain Cancel that only dismisses.
                TextButton(onClick = { onDismiss(); onSecondary() }) {
                    Text(secondary, color = c.link, style = WType.body)
                }
            } else {
                TextButton(onClick = onDismiss) { Text("Cancel", color = c.secondary, style = WType.body) }
            }
        },
        containerColor = c.raised,
    )
}

/**
 * Inline disclosures when a total mixes currencies: what was converted, the
 * oldest rate date used, and how many items were left out for lack of a rate.
 */
@Composable
fun ConversionNote(t: ConvertedTotal, base: CurrencyCode, modifier: Modifier = Modifier) {
    val c = W.c
    Column(modifier = modifier) {
        if (t.convertedFrom.isNotEmpty()) {
            // With an oldest rate date this becomes " · rates from " plus the short date; without
            // one it is empty.
            val ratesAsOf = t.oldestRateDate?.let { " · rates from ${Fmt.shortDate(it)}" } ?: ""
            // Codes are sorted so the text stays stable. For example, converted {USD, EUR} with
            // base GBP reads "Includes EUR, USD converted to GBP".
            val codes = t.convertedFrom.map { it.name }.sorted().joinToString(", ")
            Text(
                "Includes $codes converted to ${base.name}$ratesAsOf",
                color = c.secondary,
                style = WType.caption.copy(fontWeight = null),
            )
        }
        // missing counts the items left out of the total because they had no exchange rate.
        if (t.missing > 0) {
            Text(
                "${t.missing} not included: no exchange rate. Add one in Profile.",
                color = c.amberText,
                style = WType.caption,
            )
        }
    }
}

/**
 * Re-authentication gate: a system biometric / device-credential prompt where
 * available; the account password when it isn't, when the prompt fails, or
 * when [passwordOnly] is set.
 */
@Composable
fun ReauthGate(
    store: WealthStore,
    reason: String,
    passwordOnly: Boolean = false,
    onPassed: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The mode is decided once, on first composition. remember has no keys, so later changes to
    // passwordOnly or to device support don't switch it back; only a prompt error sets it to true.
    val usePassword = remember { mutableStateOf(passwordOnly || !SystemAuth.available(context)) }

    // LaunchedEffect(Unit) runs once per gate, so the system prompt is shown at most once. Success
    // runs onPassed then onDismiss, and Cancelled dismisses without passing. An Error flips
    // usePassword, which recomposes into the password dialog instead of closing.
    LaunchedEffect(Unit) {
        if (!usePassword.value) {
            SystemAuth.prompt(context, "Confirm it's you", reason, store.lock) { outcome ->
                when (outcome) {
                    SystemAuth.Outcome.Success -> { onPassed(); onDismiss() }
                    SystemAuth.Outcome.Cancelled -> onDismiss()
                    is SystemAuth.Outcome.Error -> usePassword.value = true
                }
            }
        }
    }

    if (usePassword.value) {
        // The same reason text is shown here, and the entered password is checked against the
        // account through store.auth.
        PasswordCheckDialog(
            title = "Confirm it's you",
            message = reason,
            confirm = "Confirm",
            check = { password -> store.auth.reauthenticateWithPassword(password) },
            onPassed = onPassed,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Password re-authentication dialog: the entered password is verified by
 * [check]; on success [onPassed] then [onDismiss] run, otherwise the error is shown.
 */
@Composable
fun PasswordCheckDialog(
    title: String,
    message: String,
    confirm: String,
    destructive: Boolean = false,
    check: suspend (String) -> AuthResult,
    onPassed: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = W.c
    val scope = rememberCoroutineScope()
    // All dialog state is remembered per dialog instance and is discarded when it leaves the
    // composition.
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }

    fun submit() {
        // Taps are ignored while a check is running or the field is empty, which is the same
        // condition that disables the confirm button. This guard also covers a second call
        // arriving before recomposition.
        if (working.value || password.value.isEmpty()) return
        working.value = true
        error.value = null
        // The check runs in a scope tied to this composition, so it is cancelled if the dialog
        // leaves the screen.
        scope.launch {
            when (val result = check(password.value)) {
                // On Ok, onPassed runs before onDismiss. On Failed, the message appears under the
                // field and the dialog stays open for another try.
                AuthResult.Ok -> { onPassed(); onDismiss() }
                is AuthResult.Failed -> error.value = result.message
            }
            // The flag is reset after either outcome, which re-enables the field and buttons.
            working.value = false
        }
    }

    // Back presses and outside taps are ignored while a check is running, so the dialog can't
    // close mid-check.
    AlertDialog(
        onDismissRequest = { if (!working.value) onDismiss() },
        title = { Text(title, color = c.text, style = WType.title3) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(message, color = c.secondary, style = WType.sub)
                // Typing clears any earlier error, so the red state only refers to the last
                // submitted password.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it; error.value = null },
                    enabled = !working.value,
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    isError = error.value != null,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = c.text,
                        unfocusedTextColor = c.text,
                        focusedBorderColor = Brand.emerald,
                        cursorColor = Brand.emerald,
                        focusedLabelColor = Brand.emerald,
                    ),
                )
                error.value?.let {
                    // A polite live region makes screen readers announce the error when it
                    // appears.
                    Text(it, color = c.coralText, style = WType.caption, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { submit() }, enabled = !working.value && password.value.isNotEmpty()) {
                // A spinner replaces the confirm label while the check runs; the button is
                // disabled during that time.
                if (working.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Brand.emerald, strokeWidth = 2.dp)
                } else {
                    Text(confirm, color = if (destructive) c.coralText else Brand.emerald, style = WType.headline)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !working.value) { Text("Cancel", color = c.secondary, style = WType.body) }
        },
        containerColor = c.raised,
    )
}
