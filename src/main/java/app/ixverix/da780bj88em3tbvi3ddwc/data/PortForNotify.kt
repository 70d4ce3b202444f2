/*
 * Routes a portfolio's messages to the store's toast, turning the warning flag into a toast kind.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Shows the toast only when this portfolio is the account in view. */
internal suspend fun WealthStore.PortFor.notify(message: String, warning: Boolean = false) {
    if (store.accountID == id) {
        store.showToast(message, if (warning) ToastKind.WARNING else ToastKind.INFO)
    }
}
