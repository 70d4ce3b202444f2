/*
 * collect suspends until the status flow completes or the calling coroutine is cancelled, so each
 * emission reaches the store.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync

/** Mirrors the cloud status onto the store for as long as it is collected. */
suspend fun WealthStore.startCloud(sync: CloudSync) {
    sync.status.collect(StartCloudCollector(store = this))
}
