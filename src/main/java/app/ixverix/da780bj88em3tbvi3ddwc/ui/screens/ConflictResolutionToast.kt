/*
 * Runs a conflict-resolution action and shows a confirmation toast only when it returns true; a
 * false result stays silent.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

internal suspend fun showConflictResolution(block: suspend () -> Boolean, store: WealthStore) {
    if (block()) {
        store.showToast("Conflict resolved")
    }
}
