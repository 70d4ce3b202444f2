/*
 * Sets a new password after a reset code was accepted. The password must pass
 * AuthValidation.password before auth.setNewPassword is offered, and a bar shows
 * AuthValidation.strength. Cancel drops the reset and returns to sign-in.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthStage
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthValidation
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.ProgressBar
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

@Composable
fun SetNewPasswordScreen(stage: AuthStage.SetNewPassword) {
    val auth = LocalStore.current.auth
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    val rule = AuthValidation.password(password)
    // Score 0..4 picks the bar's colour and word.
    val strength = AuthValidation.strength(password)
    val (word, tint) = when (strength) {
        0, 1 -> "Weak" to Brand.coral
        2 -> "Fair" to Brand.amber
        3 -> "Good" to Brand.blue
        else -> "Strong" to Brand.emerald
    }

    AuthScaffold("Choose a new password", "For ${stage.email}.", auth.busy) {
        FormSection(footer = rule?.takeIf { password.isNotEmpty() }, error = error.value) {
            item { FormTextField(password, { password = it }, "New password", password = true) }
        }
        ProgressBar(strength / 4.0, tint)
        Text("Strength: $word", style = WType.foot, color = W.c.secondary)
        PrimaryButton("Save password", Modifier.fillMaxWidth(), enabled = rule == null && !auth.busy) {
            scope.runAuth(error) { auth.setNewPassword(password) }
        }
        SecondaryButton("Cancel", Modifier.fillMaxWidth(), onClick = auth::cancelCode)
    }
}
