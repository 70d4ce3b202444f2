package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W

// Lambda constants shared by the lock screen.
object ComposableSingletonsLockScreenKt {
    // Icon(Icons.AutoMirrored.Rounded.Backspace, null, tint = W.c.secondary)
    internal val backspaceIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = null, tint = W.c.secondary)
    }
}
