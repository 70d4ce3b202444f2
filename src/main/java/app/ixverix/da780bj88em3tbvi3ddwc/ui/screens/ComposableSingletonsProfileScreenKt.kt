package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.runtime.Composable
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormNote

// Lambda constants shared by the profile screen.
object ComposableSingletonsProfileScreenKt {
    // @Composable () -> Unit — empty content slot.
    internal val emptyLambda: @Composable () -> Unit = {}

    // @Composable () -> Unit — FormNote("Set up a screen lock in your phone's settings to
    // unlock PesaOS with fingerprint, face or your phone's PIN.", Icons.Rounded.Lock)
    internal val screenLockNoteLambda: @Composable () -> Unit = {
        FormNote(
            "Set up a screen lock in your phone's settings to unlock PesaOS with fingerprint, face or your phone's PIN.",
            Icons.Rounded.Lock
        )
    }
}
