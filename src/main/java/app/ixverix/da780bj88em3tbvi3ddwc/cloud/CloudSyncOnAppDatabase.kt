/*
 * Runs cloud sync rounds for one user, keeping a persisted sync state, the user's keys and a cache
 * of unwrapped household keys. syncNow takes the mutex and runs round, which queues local work,
 * refreshes the household snapshot, distributes keys, then alternates pull and push before syncing
 * blobs. Every step updates the shared state through copy and persist, and status is published
 * from it. A failure recorded during the round becomes lastError, and success stamps lastSyncedAt.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

public class CloudSync(
    context: Context,
    scope: CoroutineScope,
    private val cloud: CloudRepository,
    private val userId: String,
    private val db: AppDatabase,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // -----------------------------------------------------------------
    // Public surface

    val raw = db.store("sync", 1)
    // Replaced wholesale via copy and then persisted, so every method reads the latest cursor and
    // household.
    private var state = loadState(raw)
    private var userKeys: UserKeys? = SyncCrypto.loadUserKeys(context)
    private val keyCache = db.store("hhkeys", 1)
    // Rebuilt from hex strings keyed "householdId:version"; an entry that fails to parse is
    // skipped, dropping only that key.
    private val hhKeys = HashMap<String, ByteArray>().also { cached ->
        for (key in keyCache.keys()) {
            val hex = keyCache.string(key) ?: continue
            runCatching { cached[key] = hex.hexToBytes() }
        }
    }

    private val _status =
        MutableStateFlow(
            CloudStatus(
                cursorScope = state.cursorScope,
                lastSyncedAt = state.lastSyncedAt,
                lastError = state.lastError,
                entitlement = state.entitlement,
                incomingInvites = state.incomingInvites,
            ),
        )
    public val status: Flow<CloudStatus> = _status
}
