/*
 * Waits delayMs and then runs syncNow; if the coroutine is cancelled during the delay, the sync is
 * skipped.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.coroutines.delay

private class RequestSync(
    private val delayMs: Long,
    private val sync: CloudSync,
) {
    suspend operator fun invoke() {
        delay(delayMs)
        sync.syncNow()
    }
}
