/*
 * Keeps one account's sync state and encryption keys in memory and turns them into a CloudStatus
 * that observers read from `status`. State comes from the SyncStore at construction, then `init`
 * restores the cached keys and publishes once. Changes are saved through `persist`, which writes
 * the state and then republishes. `publish` picks a phase, message and fix in a fixed order of
 * precedence from configuration, keys, the last failure, conflicts and the syncing flag.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class CloudSync(
    val accountId: String,
    private val userId: String,
    private val cloud: CloudRepository,
    private val local: LocalPort,
    private val store: SyncStore,
    private val json: Json,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.Default,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val passwordIterations: Int = 310000,
) {

    val codec = RecordCodec(json)
    private val mutex = Mutex()

    // If loading throws, the object starts from a default SyncState instead of failing to
    // construct.
    private var state: SyncState = runCatching { store.load() }.getOrDefault(SyncState())
    private var userKeys: UserKeys? = null
    private val hhKeys = HashMap<String, ByteArray>()
    // Null means not yet known; only `checkServer` sets it, and it only matters while sync is
    // locked.
    private var serverHasKeys: Boolean? = null
    private var lastFailure: CloudResult.Fail? = null
    private var syncing = false
    private var rerun = false
    private var waitingForKey = false

    private val _status = MutableStateFlow(CloudStatus())
    val status: StateFlow<CloudStatus> get() = _status
    // Raised on every publish, so each status carries a new revision even when its other fields
    // repeat.
    private var counter = 0
    private var job: Job? = null

    // Keys are loaded before the first publish, so the initial status already reflects cached
    // keys.
    init {
        loadKeyCache()
        publish()
    }

    val snapshot: SyncState get() = state
    // True only when the stored flag is set and user keys are held in memory.
    val enabled: Boolean get() = state.enabled && userKeys != null
    val hasPendingChanges: Boolean get() = state.queue.isNotEmpty()

    private fun persist() {
        // A failed save is ignored and the status is still published.
        runCatching { store.save(state) }
        publish()
    }

    private fun loadKeyCache() {
        // A missing or unreadable cache leaves both key holders as they were.
        val cached = runCatching { store.loadKeys() }.getOrNull() ?: return
        userKeys = cached.user?.let { runCatching { SyncCrypto.fromCache(it) }.getOrNull() }
        // Each household entry is decoded on its own, so one bad entry is skipped without losing
        // the rest.
        cached.household.forEach { (id, b64) -> runCatching { hhKeys[id] = B64.dec(b64) } }
    }

    private fun saveKeyCache() {
        // Without user keys nothing is written, so household keys are never cached alone.
        val u = userKeys ?: return
        runCatching {
            store.saveKeys(
                KeyCache(
                    SyncCrypto.cache(u),
                    hhKeys.mapValues { B64.enc(it.value) },
                ),
            )
        }
    }

    private fun publish() {
        val s = state
        val fail = lastFailure
        val household = s.household
        val (phase, message, fix) = when {
            !cloud.configured ->
                Triple(SyncPhase.OFF, "Cloud sync isn't available in this build.", SyncFix.NONE)
            !s.enabled || userKeys == null ->
                if (serverHasKeys != true && !(s.enabled && userKeys == null)) {
                    Triple(SyncPhase.NEEDS_SETUP, null as String?, SyncFix.NONE)
                } else {
                    Triple(
                        SyncPhase.NEEDS_UNLOCK,
                        "Enter your password or recovery code to open your cloud copy on this phone.",
                        SyncFix.UNLOCK,
                    )
                }
            // A session failure outranks conflicts, full storage and an active sync.
            fail?.error == CloudError.AUTH ->
                Triple(SyncPhase.ATTENTION, "Your session ended. Sign in again to keep syncing.", SyncFix.SIGN_IN)
            s.conflicts.isNotEmpty() ->
                Triple(
                    SyncPhase.ATTENTION,
                    if (s.conflicts.size == 1) "Resolve 1 conflict" else "Resolve ${s.conflicts.size} conflicts",
                    SyncFix.RESOLVE,
                )
            fail?.error == CloudError.STORAGE_FULL ->
                Triple(
                    SyncPhase.ATTENTION,
                    "Cloud storage is full. Remove large documents to keep syncing files.",
                    SyncFix.STORAGE,
                )
            // An active sync hides offline and generic failures, but not session, conflict or
            // storage problems.
            syncing -> Triple(SyncPhase.SYNCING, null as String?, SyncFix.NONE)
            fail?.error == CloudError.OFFLINE ->
                Triple(
                    SyncPhase.OFFLINE,
                    if (s.queue.isEmpty()) "You're offline." else "You're offline. Changes will sync when you're back online.",
                    SyncFix.NONE,
                )
            fail != null ->
                Triple(
                    SyncPhase.ATTENTION,
                    "Sync couldn't finish. Your changes are safe on this phone.",
                    SyncFix.RETRY,
                )
            else -> Triple(SyncPhase.SYNCED, null as String?, SyncFix.NONE)
        }
        // When otherwise synced, tell the user the household key hasn't reached this phone yet.
        val displayedMessage = if (phase == SyncPhase.SYNCED && waitingForKey) {
            "Waiting for an Owner or Admin's phone to share the household key."
        } else {
            message
        }
        _status.value = CloudStatus(
            phase = phase,
            queueDepth = s.queue.size,
            conflicts = s.conflicts.size,
            lastSyncAt = s.lastSyncAt,
            message = displayedMessage,
            fix = fix,
            household = household,
            entitlement = s.entitlement,
            incoming = s.incoming,
            waitingForKey = waitingForKey,
            revision = ++counter,
        )
    }

    // Only records the failure; the caller must publish or persist for it to show.
    private fun fail(f: CloudResult.Fail) {
        lastFailure = f
    }

    /** Asks the server whether this user already has cloud keys, unless sync is already unlocked here. */
    suspend fun checkServer() {
        // Skips the server call when sync is already unlocked on this phone.
        if (state.enabled && userKeys != null) return
        // A failed lookup keeps the previous serverHasKeys value.
        when (val k = cloud.getUserKeys()) {
            is CloudResult.Ok -> serverHasKeys = k.value != null
            is CloudResult.Fail -> Unit
        }
        // Publishes even after a failed lookup, so the status revision still advances.
        publish()
    }
}
