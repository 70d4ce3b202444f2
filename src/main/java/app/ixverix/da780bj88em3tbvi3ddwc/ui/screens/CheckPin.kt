/*
 * Checks an entered PIN by delegating to WealthStore.unlockWithPin and suspending until it
 * returns.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.security.PinResult

internal suspend fun checkPin(store: WealthStore, entered: String): PinResult = store.unlockWithPin(entered)
