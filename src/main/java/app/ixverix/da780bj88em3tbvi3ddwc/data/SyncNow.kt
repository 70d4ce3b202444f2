/*
 * Hands an immediate sync to the given CloudSync and suspends until its syncNow call returns.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync

/**
 * Runs an immediate sync.
 */
suspend fun runSyncNow(sync: CloudSync) {
    sync.syncNow()
}
