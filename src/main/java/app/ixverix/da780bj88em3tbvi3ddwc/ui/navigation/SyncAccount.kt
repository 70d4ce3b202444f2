/*
 * Exposes account syncing to navigation code by delegating to WealthStore.syncAccount.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

suspend fun syncAccount(store: WealthStore) {
    store.syncAccount()
}
