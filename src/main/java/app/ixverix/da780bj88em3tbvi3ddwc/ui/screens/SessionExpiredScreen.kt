/*
 * Shown when the server ended the session: sign in again as the same email, ask for a reset code
 * for it, or go back to the sign-in screen to use another account.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

@Composable
fun SessionExpiredScreen(stage: AuthStage.SessionExpired) {
    val auth = LocalStore.current.auth
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }

    AuthScaffold("Sign in again", "Your session for ${stage.email} has ended. Enter your password to carry on.", auth.busy) {
        FormSection(error = error.value) {
            item { FormTextField(password, { password = it }, "Password", password = true) }
        }
        PrimaryButton("Sign in", Modifier.fillMaxWidth(), enabled = password.isNotEmpty() && !auth.busy) {
            scope.runAuth(error) { auth.signIn(stage.email, password) }
        }
        TextButton({ scope.runAuth(error) { auth.requestPasswordReset(stage.email) } }, enabled = !auth.busy) {
            Text("Forgot password?", style = WType.subStrong, color = W.c.link)
        }
        SecondaryButton("Use a different account", Modifier.fillMaxWidth(), onClick = auth::useDifferentAccount)
    }
}
