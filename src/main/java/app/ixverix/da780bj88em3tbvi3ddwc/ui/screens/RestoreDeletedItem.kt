/*
 * Restores a deleted record through the cloud and tells the user the outcome by toast.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.DeletedItem
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

internal suspend fun restoreDeletedItem(cloud: CloudSync?, item: DeletedItem, store: WealthStore) {
    // Without a cloud, the same warning appears as when restore returns false.
    if (cloud == null) {
        store.showToast("It couldn't be restored.", ToastKind.WARNING)
        return
    }
    if (cloud.restore(item.recordId)) {
        store.showToast("Restored")
    } else {
        store.showToast("It couldn't be restored.", ToastKind.WARNING)
    }
}
