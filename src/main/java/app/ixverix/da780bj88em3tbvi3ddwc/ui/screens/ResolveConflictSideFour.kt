/*
 * Resolves a whole sync conflict by one side, passing false to resolveSide and returning its
 * Boolean result unchanged.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncConflict

internal suspend fun resolveConflictSideFour(cloud: CloudSync, conflict: SyncConflict): Boolean {
    return cloud.resolveSide(conflict.id, false)
}
