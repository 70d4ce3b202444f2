package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand

// Lambda constants shared by the onboarding screen.
object ComposableSingletonsOnboardingScreenKt {
    // Icon(Icons.Rounded.CheckCircle, null, tint = Brand.emerald)
    internal val lengthRuleIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = Brand.emerald)
    }

    // Icon(Icons.Rounded.CheckCircle, null, tint = Brand.emerald)
    internal val lettersAndNumbersRuleIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = Brand.emerald)
    }
}
