/*
 * guard() runs first on every read, so data is never returned without it.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Reads the store's data set once the portfolio guard has passed.
 */
internal suspend fun WealthStore.PortFor.read(): WealthData {
    guard()
    return store.data
}
