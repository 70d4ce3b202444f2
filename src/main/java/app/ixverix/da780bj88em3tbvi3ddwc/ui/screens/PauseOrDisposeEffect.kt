/*
 * Pause-or-dispose result for a lifecycle resume/pause effect; returning it makes both pausing and
 * disposal no-ops.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to do on pause or dispose.
    }
}
