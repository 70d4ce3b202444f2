/*
 * Shown after sign-in when this phone holds records from the older, phone-only sign-in for the
 * same email. The old password (auth.confirmLegacyPassword) brings them into the account; Skip
 * (auth.skipLegacy) carries on without them.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthStage
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore

/**
 * Shows the old-password form for stage.email. Only runAuth's result and auth.skipLegacy act on
 * the records; the auth stage decides when this screen appears and moves on after a success or a
 * skip.
 */
@Composable
fun LinkLegacyScreen(stage: AuthStage.LinkLegacy) {
    val auth = LocalStore.current.auth
    val scope = rememberCoroutineScope()
    // runAuth writes into this after each attempt: the failure message, or null on any other
    // result. An earlier message therefore stays on screen until the next attempt returns.
    val error = remember { mutableStateOf<String?>(null) }
    // The password uses plain remember rather than rememberSaveable, so it is never written to
    // saved instance state and is lost if the activity is recreated.
    var password by remember { mutableStateOf("") }

    AuthScaffold(
        "Bring your records across",
        "This phone has records from an earlier sign-in as ${stage.email}. Enter that sign-in's password to add them to your account.",
        auth.busy,
    ) {
        FormSection(error = error.value) {
            item { FormTextField(password, { password = it }, "Old password", password = true) }
        }
        // The button stays disabled while the field is empty or any auth call is running.
        PrimaryButton("Add my records", Modifier.fillMaxWidth(), enabled = password.isNotEmpty() && !auth.busy) {
            scope.runAuth(error) { auth.confirmLegacyPassword(password) }
        }
        // Skip is not disabled by auth.busy, unlike the button above.
        SecondaryButton("Skip", Modifier.fillMaxWidth(), onClick = auth::skipLegacy)
    }
}
