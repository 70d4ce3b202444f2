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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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

    // Serialises rounds so two syncNow calls never run round at the same time.
    private val mutex = Mutex()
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
    private var syncing = false
    private var lastFailure: CloudResult.Fail? = null
    private var rerun = false

    // -----------------------------------------------------------------
    // Orchestration

    /** Runs one sync round under the mutex and records its outcome
     * in the persisted state. */
    suspend fun syncNow(): CloudStatus {
        // Returns without taking the lock, so a disabled or unconfigured sync still publishes its
        // current status.
        if (!enabled || !cloud.configured) {
            publish()
            return _status.value
        }
        mutex.withLock {
            syncing = true
            // Cleared first so the finally block judges only failures from this round.
            lastFailure = null
            publish()
            try {
                round()
            } finally {
                syncing = false
                // A rerun requested while the round ran is honoured after it by scheduling another
                // sync.
                if (rerun) {
                    rerun = false
                    requestSync(300L)
                }
                val failure = lastFailure
                // Success stamps lastSyncedAt and clears lastError; failure keeps the previous
                // lastSyncedAt and stores the error's name, or null when the error has none.
                state =
                    if (failure == null) {
                        state.copy(lastSyncedAt = clock(), lastError = null)
                    } else {
                        state.copy(lastError = failure.error?.name)
                    }
                persist()
            }
        }
        return _status.value
    }

    private suspend fun round() {
        enqueue()
        // A failed or keyless snapshot ends the round before keys or records move.
        if (!refreshHousehold()) return
        distributeKeys()
        enqueue()
        // For example, pass 1 pulled but pushed nothing, so it repeats; pass 2 moved nothing, so
        // it breaks. A null result returns early and skips syncBlobs.
        for (attempt in 0 until 4) {
            val pulled = pull() ?: return // null ends the round
            sweep()
            enqueue()
            val pushed = push() ?: return
            // Repeat while pull or push made progress, at most four passes.
            if (!pulled && !pushed) break
        }
        syncBlobs()
    }

    // Maps "h:3" with hh "abc" to "abc:3", the same form used as hhKeys keys; "u" passes through
    // unchanged.
    private fun keyRef(ref: String, hh: String): String =
        if (ref == "u") ref else "$hh:${ref.removePrefix("h:")}"

    // Null when the user keys or that household key version were never loaded.
    private fun keyFor(ref: String, hh: String): ByteArray? =
        if (ref == "u") userKeys?.recordKey else hhKeys[keyRef(ref, hh)]

    /** Fetch the household snapshot (household, members, profiles,
     * invites, key envelopes) in one call and adopt it.
     * false when that call failed or no user keys are loaded. */
    private suspend fun refreshHousehold(): Boolean {
        val snap =
            when (val r = cloud.householdSnapshot(userId)) {
                is CloudResult.Fail -> {
                    fail(r)
                    return false
                }
                is CloudResult.Ok -> r.value
            }
        // Returns false without recording a failure, so lastError stays unchanged.
        val keys = userKeys ?: return false
        val remote = snap.household
        val info =
            remote?.let {
                // Unwrap every envelope addressed to us; failures are skipped.
                for (key in snap.keys.filter { k -> k.userId == userId }) {
                    val ref = "${it.id}:${key.version}"
                    if (ref !in hhKeys) {
                        runCatching {
                            hhKeys[ref] =
                                SyncCrypto.unwrapHouseholdKey(key.wrappedKey, keys.privateKey)
                        }
                    }
                }
                // Writes the cache even when no new key was unwrapped.
                saveKeyCache()
                HouseholdInfo(
                    id = it.id,
                    name = it.name,
                    ownerId = it.ownerId,
                    keyVersion = it.keyVersion,
                    role = snap.members.firstOrNull { m -> m.userId == userId }?.role ?: "viewer",
                    members = snap.members
                        .sortedWith(compareBy({ roleRank(it.role) }, { m -> m.joinedAt }))
                        .map { m ->
                            val profile = snap.profiles.firstOrNull { p -> p.id == m.userId }
                            MemberInfo(
                                userId = m.userId,
                                role = m.role,
                                displayName = profile?.displayName ?: "",
                                hasKeyWrap =
                                    snap.keys.any { k ->
                                        k.userId == m.userId && k.version == it.keyVersion
                                    },
                                hasPublicKey = profile?.publicKey != null,
                            )
                        },
                    invites = snap.invites.map { i ->
                        InviteInfo(i.id, i.email, i.role, i.expiresAt)
                    },
                    // hasKey checks the current keyVersion only.
                    hasKey = hhKeys.containsKey("${it.id}:${it.keyVersion}"),
                )
            }
        // Combines household id and role, so a change from "h1|editor" to "h1|admin" also resets
        // the cursor to 0.
        val scope = info?.let { "${it.id}|${it.role}" } ?: ""
        state =
            state.copy(
                // Scope change: the old cursor is meaningless.
                cursor = if (scope != state.cursorScope) 0L else state.cursor,
                cursorScope = scope,
                household = info,
                entitlement = snap.entitlement,
                incomingInvites = snap.incoming,
            )
        persist()
        return true
    }

    // Unknown roles share rank 3 with viewers.
    private fun roleRank(r: String) =
        when (r) {
            "owner" -> 0
            "admin" -> 1
            "editor" -> 2
            else -> 3
        }
}
