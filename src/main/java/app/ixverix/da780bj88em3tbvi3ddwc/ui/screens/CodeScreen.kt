/*
 * Asks for the 6-digit code emailed for a sign-up or a password reset and checks it with
 * auth.verifyCode. A new code can be asked for once auth.secondsUntilResend() reaches 0; the
 * countdown re-reads it every second. After a sign-up, someone who opened the link in the email
 * can carry on without the code (CodeScreenSubmit). Back cancels the code and returns to sign-in.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.KeyboardType
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthResult
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthStage
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthValidation
import app.ixverix.da780bj88em3tbvi3ddwc.data.CodePurpose
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CodeScreen(stage: AuthStage.AwaitingCode) {
    val c = W.c
    val store = LocalStore.current
    val auth = store.auth
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var wait by remember { mutableIntStateOf(auth.secondsUntilResend()) }
    // Restarts whenever a new code moves the cooldown, and stops once resending is allowed.
    LaunchedEffect(auth.resendAvailableAt) {
        while (true) {
            wait = auth.secondsUntilResend()
            if (wait == 0) break
            delay(1_000)
        }
    }

    AuthScaffold(
        if (stage.purpose == CodePurpose.SIGNUP) "Confirm your email" else "Enter your reset code",
        "We sent a 6-digit code to ${AuthValidation.maskEmail(stage.email)}.",
        auth.busy,
    ) {
        FormSection(error = error.value) {
            item { FormTextField(code, { code = it }, "6-digit code", keyboardType = KeyboardType.NumberPassword, monospaced = true) }
        }
        PrimaryButton("Continue", Modifier.fillMaxWidth(), enabled = !auth.busy && code.isNotBlank()) {
            scope.launch { codeScreenDone(haptic, store, error, auth.verifyCode(code)) }
        }
        if (auth.canContinueAfterLink) {
            SecondaryButton("I opened the link in the email", Modifier.fillMaxWidth()) {
                scope.launch { CodeScreenSubmit(auth, haptic, store, error)(this) }
            }
        }
        TextButton({ scope.runAuth(error) { auth.resendCode() } }, enabled = wait == 0 && !auth.busy) {
            Text(if (wait > 0) "Send a new code in ${wait}s" else "Send a new code", style = WType.subStrong,
                color = if (wait > 0) c.secondary else c.link)
        }
        TextButton(auth::cancelCode) { Text("Back", style = WType.subStrong, color = c.secondary) }
    }
}

/**
 * Ends a code step with a buzz: when it went through, the signed-in account's records load at
 * once; otherwise the failure shows under the field.
 */
internal fun codeScreenDone(haptic: HapticFeedback, store: WealthStore, error: MutableState<String?>, result: AuthResult) {
    haptic.performHapticFeedback(if (result == AuthResult.Ok) HapticFeedbackType.Confirm else HapticFeedbackType.Reject)
    error.value = (result as? AuthResult.Failed)?.message
    if (result == AuthResult.Ok) store.syncAccount()
}
