/*
 * A FlowCollector that writes each emitted CloudStatus straight into store.cloudStatus, so the
 * store holds only the latest value.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudStatus

import kotlinx.coroutines.flow.FlowCollector

internal class StartCloudCollector(private val store: WealthStore) : FlowCollector<CloudStatus> {
    override suspend fun emit(value: CloudStatus) {
        store.cloudStatus = value
    }
}
