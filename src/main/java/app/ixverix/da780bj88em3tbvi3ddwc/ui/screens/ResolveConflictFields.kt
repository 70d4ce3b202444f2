/*
 * Resolves a sync conflict field by field, using the per-field choices and custom values held in
 * UI state.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.MutableState
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncConflict

internal suspend fun resolveConflictFields(
    cloud: CloudSync,
    conflict: SyncConflict,
    choices: MutableState<Map<String, String>>,
    custom: MutableState<Map<String, String>>
): Boolean {
    // Both maps are read once, at call time.
    return cloud.resolveFields(conflict.id, choices.value, custom.value)
}
