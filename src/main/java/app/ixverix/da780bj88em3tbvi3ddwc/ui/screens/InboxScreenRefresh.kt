/*
 * Wraps the store's inbox refresh as a suspending callable; invoking it suspends until
 * refreshInbox returns.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

import kotlinx.coroutines.CoroutineScope

/** Refreshes the inbox. */
internal class InboxScreenRefresh(private val store: WealthStore) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.refreshInbox()
    }
}
