/*
 * Keeps one account's sync state and encryption keys in memory and turns them into a CloudStatus
 * that observers read from `status`. State comes from the SyncStore at construction, then `init`
 * restores the cached keys and publishes once. Changes are saved through `persist`, which writes
 * the state and then republishes. `publish` picks a phase, message and fix in a fixed order of
 * precedence from configuration, keys, the last failure, conflicts and the syncing flag.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData
import app.ixverix.da780bj88em3tbvi3ddwc.security.CryptoException
import java.security.PublicKey
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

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
    // Serialises rounds so two syncNow calls never run round at the same time. Kotlin's Mutex is
    // not reentrant, so nothing that runs under it may lock it again.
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
            pending = s.queue.size,
            conflicts = s.conflicts.size,
            lastSyncAt = s.lastSyncAt,
            message = displayedMessage,
            fix = fix,
            household = household,
            entitlement = s.entitlement,
            incoming = s.incoming,
            waitingForKey = waitingForKey,
            version = ++counter,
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

    // Sets up or unlocks a per-user key bundle kept on the cloud server, and holds the opened keys in
    // memory. All three public entry points run under one mutex, so serverHasKeys, userKeys and state
    // are changed by only one call at a time. Each call first fetches the server bundle. enable
    // creates a bundle only when none exists, while unlockWith opens the existing one with a
    // caller-supplied function. Key work runs on the io dispatcher, and server failures other than a
    // create conflict return before any field changes.
    /**
     * Creates the user's key bundle on the server, or reports that one already exists.
     *
     * @param password the account password the new keys are wrapped with.
     */
    suspend fun enable(password: String, displayName: String): SetupResult = mutex.withLock {
        val existing = cloud.getUserKeys()
        if (existing is CloudResult.Fail) return@withLock SetupResult.Failed(existing.error, existing.code)

        // Past the Fail check, existing must be Ok. A non-null value means a bundle exists, so it
        // is never overwritten and the caller must unlock instead.
        if ((existing as CloudResult.Ok<*>).value != null) {
            serverHasKeys = true
            publish()
            return@withLock SetupResult.NeedsUnlock
        }

        // The second element pairs the wrapped bundle with the recovery code, so it is split again
        // below.
        val (keys, wrappedAndCode) = withContext(io) {
            SyncCrypto.createUserKeys(userId, password, passwordIterations)
        }
        val (wrapped, recoveryCode) = wrappedAndCode

        // A conflict means a bundle already exists on the server; treat that like finding one.
        when (val created = cloud.createUserKeys(userId, wrapped, displayName)) {
            is CloudResult.Fail -> {
                if (created.error == CloudError.CONFLICT) {
                    serverHasKeys = true
                    publish()
                    return@withLock SetupResult.NeedsUnlock
                }
                return@withLock SetupResult.Failed(created.error, created.code)
            }

            is CloudResult.Ok -> {
                // Keys are cached only after the server accepts the bundle, so a failed upload
                // leaves userKeys untouched.
                userKeys = keys
                serverHasKeys = true
                saveKeyCache()
                state = state.copy(enabled = true, lastError = null)
                persist()
                // The recovery code is only returned, never stored in this class.
                return@withLock SetupResult.Created(recoveryCode)
            }
        }
    }

    /**
     * Unlocks the existing server-side key bundle with the account password.
     */
    suspend fun unlock(password: String, displayName: String): SetupResult =
        unlockWith(displayName) { wrapped -> SyncCrypto.unwrapWithPassword(userId, wrapped, password) to null }

    /**
     * Unlocks the key bundle with the recovery code and re-wraps it with the given password.
     */
    suspend fun unlockWithRecovery(code: String, password: String, displayName: String): SetupResult =
        unlockWith(displayName) { wrapped ->
            val keys = SyncCrypto.unwrapWithRecovery(userId, wrapped, code)
            // Re-wrap with the given password.
            val rewrapped = SyncCrypto.rewrapPassword(userId, keys, wrapped, password, passwordIterations)
            keys to rewrapped
        }

    /**
     * open yields the keys plus an optional bundle to upload: null for the password path, and the
     * re-wrapped bundle for recovery.
     */
    private suspend fun unlockWith(
        displayName: String,
        open: (WrappedUserKeys) -> Pair<UserKeys, WrappedUserKeys?>
    ): SetupResult = mutex.withLock {
        // An Ok response with no bundle becomes NOT_FOUND, since there is nothing to open.
        val bundle = when (val result = cloud.getUserKeys()) {
            is CloudResult.Fail -> return@withLock SetupResult.Failed(result.error, result.code)
            is CloudResult.Ok -> result.value
                ?: return@withLock SetupResult.Failed(CloudError.NOT_FOUND)
        }

        val (keys, rewrapped) = try {
            // Unwrapping runs on the io dispatcher.
            withContext(io) { open(bundle) }
        } catch (_: CryptoException) {
            // The bundle could not be opened with the given secret; nothing was changed.
            return@withLock SetupResult.WrongSecret
        }

        // The upload happens before caching, so if it fails, the result is Failed and no keys are
        // kept.
        if (rewrapped != null) {
            when (val fail = cloud.updateUserKeys(userId, rewrapped)) {
                is CloudResult.Fail -> return@withLock SetupResult.Failed(fail.error, fail.code)
                is CloudResult.Ok -> Unit
            }
        }
        userKeys = keys
        serverHasKeys = true
        saveKeyCache()

        // The result of this call is ignored, and a blank name skips it.
        if (displayName.isNotBlank()) cloud.updateDisplayName(userId, displayName)

        state = state.copy(enabled = true, lastError = null)
        persist()
        SetupResult.Unlocked
    }

    // Keeps a user's sync keys and background sync runs in step. Key setup and password changes wrap
    // the unlocked in-memory keys on the io dispatcher and upload them. requestSync debounces sync
    // runs. One mutex serializes key uploads and sync runs so they never overlap, while the syncing
    // and rerun flags let a request made during a run queue one more pass instead of starting a second
    // job.
    /**
     * Wraps the unlocked keys under [password] and a freshly generated recovery code and
     * uploads them. Returns [SetupResult.NeedsUnlock] when no keys are unlocked, the cloud
     * error when the upload fails, and the new recovery code otherwise.
     */
    suspend fun newRecoveryCode(password: String): SetupResult = mutex.withLock {
        val keys = userKeys ?: return SetupResult.NeedsUnlock
        val code = SyncCrypto.newRecoveryCode()
        val wrapped = withContext(io) {
            SyncCrypto.wrap(userId, keys, password, code, passwordIterations)
        }
        when (val set = cloud.updateUserKeys(userId, wrapped)) {
            is CloudResult.Fail           -> SetupResult.Failed(set.error, set.code)
            is CloudResult.Ok             -> SetupResult.Created(code)
        }
    }

    /**
     * Re-wraps the unlocked keys for the new [password], starting from the wrapped keys stored
     * in the cloud, and uploads the result. Does nothing when no keys are unlocked or the cloud
     * keys can't be fetched; the result of the upload is ignored.
     */
    suspend fun onPasswordChanged(password: String): Unit = mutex.withLock {
        val keys = userKeys ?: return
        val current = when (val cur = cloud.getUserKeys()) {
            is CloudResult.Ok -> cur.value
            is CloudResult.Fail -> null
        }
        if (current == null) return
        val rewrapped = withContext(io) {
            SyncCrypto.rewrapPassword(userId, keys, current, password, passwordIterations)
        }
        cloud.updateUserKeys(userId, rewrapped)
        // The withLock block's value becomes the function result, so the CloudResult from the
        // upload is replaced by Unit.
        Unit
    }

    /**
     * Schedules a sync after [delayMs], replacing any pending one. While a sync is running,
     * only marks that another run is wanted.
     */
    fun requestSync(delayMs: Long = 1500) {
        if (!enabled) return
        if (syncing) {
            rerun = true
            return
        }
        // A job that has started syncing sets syncing first and returns above, so this cancel only
        // reaches a job still in its delay or waiting for the mutex.
        job?.cancel()
        job = scope.launch {
            delay(delayMs)
            mutex.withLock {
                syncing = true
                var again = true
                try {
                    while (again) {
                        try {
                            sync()
                        } catch (e: Exception) {
                            // Background failures are not reported from here.
                        }
                        // If requestSync ran during sync() and set rerun, the loop makes exactly
                        // one more pass, however many requests arrived.
                        again = rerun
                        rerun = false
                    }
                } finally {
                    // Runs even if the loop exits abnormally, so later requests schedule normally.
                    syncing = false
                    rerun = false
                }
            }
        }
    }


    // Runs cloud sync rounds for one user, keeping a persisted sync state, the user's keys and a cache
    // of unwrapped household keys. syncNow takes the mutex and runs round, which queues local work,
    // refreshes the household snapshot, distributes keys, then alternates pull and push before syncing
    // blobs. Every step updates the shared state through copy and persist, and status is published
    // from it. A failure recorded during the round becomes lastError, and success stamps lastSyncAt.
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
            try {
                sync()
            } finally {
                // A rerun requested while the round ran is honoured after it by scheduling another
                // sync.
                if (rerun) {
                    rerun = false
                    requestSync(300L)
                }
            }
        }
        return _status.value
    }

    // One round and its outcome; the caller holds the mutex (syncNow, or requestSync's loop).
    private suspend fun sync() {
        syncing = true
        // Cleared first so the finally block judges only failures from this round.
        lastFailure = null
        publish()
        try {
            round()
        } catch (e: Exception) {
            if (lastFailure == null) fail(CloudResult.Fail(CloudError.SERVER))
            throw e
        } finally {
            syncing = false
            val failure = lastFailure
            // Success stamps lastSyncAt and clears lastError; failure keeps the previous
            // lastSyncAt and stores the error's name, or null when the error has none.
            state =
                if (failure == null) {
                    state.copy(lastSyncAt = clock(), lastError = null)
                } else {
                    state.copy(lastError = failure.error?.name)
                }
            persist()
        }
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
    private fun keyFor(ref: String, hh: String?): ByteArray? =
        if (ref == "u") userKeys?.recordKey else hh?.let { hhKeys[keyRef(ref, it)] }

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
                // A null snapshot, like missing user keys, returns false without recording a failure.
                is CloudResult.Ok -> r.value ?: return false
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
                                name = profile?.displayName ?: "",
                                hasKey =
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
                    haveCurrentKey = hhKeys.containsKey("${it.id}:${it.keyVersion}"),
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
                incoming = snap.incoming,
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

    // Hands the current household key to members, turns local changes into queued sync state, and maps
    // decrypted remote records back onto the local data. distributeKeys reads a cloud snapshot, wraps
    // one key per member with that member's public key, and writes the wrapped keys before refreshing
    // the household. enqueueNow diffs the whole local store against the sync state under the mutex and
    // persists only a changed state. decrypt, baseOf, shareOf and applyRemote turn a remote record
    // into a payload, a base entry and sharing metadata, and then into updated WealthData.
    // ── Household keys ──────────────────────────────────────────────────────

    /** Wraps the current household key for every member that has no copy of it yet. */
    private suspend fun distributeKeys() {
        val info = state.household ?: return
        if (!info.canManage) return

        // Any non-Ok result, or a snapshot without a household, ends the pass silently.
        val snapshot = (cloud.householdSnapshot(userId) as? CloudResult.Ok)?.value ?: return
        val household = snapshot.household ?: return
        val version = household.keyVersion
        // Empty rows mean nobody holds the current keyVersion yet, which is the case that mints a
        // new key.
        val rows = snapshot.keys.filter { it.version == version }
        val cacheKey = "${household.id}:$version"

        // New version with no key yet → mint it for all members; else re-use this
        // version's cached key for the members that are still missing it.
        val key: ByteArray
        val toWrap: List<RemoteMember>
        if (rows.isEmpty()) {
            key = SyncCrypto.newHouseholdKey()
            toWrap = snapshot.members
        } else {
            key = hhKeys[cacheKey] ?: return // can't re-grant without the cached key
            // For example, with members A, B and C and rows for A and B, only C gets the key.
            toWrap = snapshot.members.filter { member -> rows.none { it.userId == member.userId } }
        }

        // Members whose profile key is absent or fails to parse are skipped. The current user's
        // key comes from userKeys, not from a profile.
        val wrapped = toWrap.mapNotNull { member ->
            val pk: PublicKey? = if (member.userId != userId) {
                snapshot.profiles.find { p -> p.id == member.userId }?.publicKey?.let { p ->
                    runCatching { SyncCrypto.publicKeyOf(p) }.getOrNull()
                }
            } else {
                userKeys?.publicKey
            }
            if (pk == null) null else {
                member.userId to SyncCrypto.wrapForMember(key, pk)
            }
        }
        if (wrapped.isEmpty()) return
        // Never persist a fresh version that we could not read ourselves.
        if (rows.isEmpty() && wrapped.none { (uid, _) -> uid == userId }) return

        val result = cloud.putHouseholdKeys(version, wrapped)
        if (result !is CloudResult.Ok) return
        // Runs only after a successful write, so the household state reloads to show the new key
        // rows.
        refreshHousehold()
    }

    // ── Diff + enqueue ──────────────────────────────────────────────────────

    private suspend fun enqueue() {
        val data = local.read()
        val household = state.household
        // clock() is read once here, so one diff pass uses one timestamp.
        val ctx = DiffContext(
            accountId,
            userId,
            household?.id,
            household?.role,
            household?.keyVersion,
            clock(),
            newId,
        )
        // explode turns the whole WealthData into records, and the diff runs on the io dispatcher.
        val next = withContext(io) {
            SyncEngine.diff(state, codec.explode(data), ctx)
        }
        // A no-op pass leaves state and storage untouched. This relies on SyncState equality.
        if (next != state) {
            state = next
            persist()
        }
    }

    /** Diff the local store and queue any changes. */
    suspend fun enqueueNow() {
        if (!enabled) return
        // Holding the mutex keeps this read-modify-write of state from interleaving with other
        // holders of the same lock.
        mutex.withLock {
            enqueue()
        }
    }

    // ── Record → domain mapping ─────────────────────────────────────────────

    private fun decrypt(r: RemoteRecord): Pair<String, String>? {
        // A missing key and a CryptoException both yield null, so the caller cannot tell them
        // apart.
        val k = keyFor(r.keyRef, r.householdId) ?: return null
        val payload = try {
            SyncCrypto.decryptRecord(k, r.id, r.kind, r.keyRef, r.ciphertext)
        } catch (_: CryptoException) {
            return null
        }
        return codec.unpayload(r.kind, payload)
    }

    /**
     * Sorting makes the same set of sharers compare equal whatever order the server sends. Joint
     * records carry no list.
     */
    private fun baseOf(r: RemoteRecord, localId: String, content: String) = BaseEntry(
        r.kind,
        localId,
        r.version,
        content,
        r.scope,
        r.householdId,
        if (r.scope == "joint") emptyList() else r.sharedWith.sorted(),
        r.ownerId,
        r.updatedBy,
        r.updatedAt,
        r.deleted,
        r.deletedAt,
        r.keyRef,
    )

    private fun shareOf(r: RemoteRecord): ShareInfo? {
        // Without a householdId there is no ShareInfo, so applyRemote drops any existing sharing
        // entry for a shareable kind.
        val hhId = r.householdId ?: return null
        return ShareInfo(
            r.scope,
            hhId,
            if (r.scope == "joint") emptyList() else r.sharedWith.sorted(),
        )
    }

    private fun applyRemote(
        data: WealthData,
        kind: String,
        localId: String,
        content: String?,
        deleted: Boolean,
        share: ShareInfo?,
    ): WealthData? {
        // Deletion ignores both content and share.
        if (deleted) return codec.remove(data, kind, localId)
        val payload = content ?: return null
        // If put fails, the function returns null rather than data with only part of the update.
        val updated = codec.put(data, kind, payload) ?: return null
        val key = ShareInfo.key(kind, localId)
        // Only shareable kinds carry sharing metadata.
        if (kind in Kinds.shareable) {
            if (share != null) {
                return updated.copy(sharing = updated.sharing + (key to share))
            }
            // Clears a stale entry once the record is no longer shared. Kinds that are not
            // shareable leave the sharing map untouched.
            if (updated.sharing.containsKey(key)) {
                return updated.copy(sharing = updated.sharing - key)
            }
        }
        return updated
    }

    // Pulls remote record pages from the cloud starting at the stored cursor, decrypts each one and
    // filters it against known base versions, open conflicts and queued local writes. Records that
    // pass are applied to local data in one local.update call per page. SyncState is immutable and
    // replaced through copy, so each step reads the latest snapshot. persist runs after every
    // non-empty page, so an interrupted pull resumes from the last saved cursor. Records that cannot
    // be applied yet pull the stored cursor back to just before the smallest such seq, so a later pull
    // sees them again.
    /**
     * Pulls remote pages starting at the stored cursor and applies them locally.
     * Returns null when the cloud call failed, otherwise whether some records were held back
     * (the stored cursor is then kept just before the earliest of them).
     */
    private suspend fun pull(): Boolean? {
        var cursor = state.cursor
        val keyVersion = state.household?.keyVersion
        waitingForKey = false
        // Smallest seq held back during this pull; it carries across pages so the stored cursor
        // never moves past it.
        var stuckAt: Long? = null
        while (true) {
            // Pages hold at most 200 records; a shorter page means the cloud is caught up.
            val page = when (val result = cloud.pull(cursor, 200)) {
                is CloudResult.Fail -> {
                    fail(result)
                    return null
                }
                is CloudResult.Ok -> result.value
            }
            // An empty page neither moves nor persists the cursor; the result still reflects
            // records held back on earlier pages.
            if (page.isEmpty()) {
                return stuckAt != null
            }
            val accepted = ArrayList<Triple<RemoteRecord, String, String>>()
            for (r in page) {
                val opened = withContext(io) { decrypt(r) }
                if (opened == null) {
                    // Only records sealed with the current household key wait for it; others are skipped.
                    if (r.keyRef != "u" && r.keyRef == "h:$keyVersion") {
                        stuckAt = minOf(stuckAt ?: r.seq, r.seq)
                        waitingForKey = true
                    }
                    continue
                }
                val (localId, content) = opened
                val base = state.base[r.id]
                // A remote version at or below the stored base is already known, so replaying a
                // page is harmless.
                if (base != null && r.version <= base.version) continue
                val existingId = state.recordIdFor(r.kind, localId)
                // Another cloud id already maps to this kind and local id; this record is ignored,
                // so one local item keeps a single cloud id.
                if (existingId != null && existingId != r.id) continue

                val conflict = state.conflicts.firstOrNull { it.recordId == r.id }
                if (conflict != null) {
                    // An open conflict only learns the newer remote side.
                    state = state.copy(
                        base = state.base + (r.id to baseOf(r, localId, content)),
                        conflicts = state.conflicts.map {
                            if (it.id == conflict.id) {
                                it.copy(
                                    theirs = if (r.deleted) null else content,
                                    theirVersion = r.version,
                                    theirBy = r.updatedBy,
                                    theirAt = r.updatedAt,
                                )
                            } else {
                                it
                            }
                        },
                    )
                    continue
                }

                val queued = state.queue.filter { it.recordId == r.id }
                if (queued.isNotEmpty()) {
                    // A queued write is settled here only when this device has no base for the
                    // record and none of its queued writes has been attempted; otherwise the
                    // record waits until the queue drains.
                    if (base == null && queued.none { it.attempted }) {
                        val last = queued.last()
                        // If the last queued content is "A" and the remote is "B", the local write
                        // wins; if the remote is also "A", the queue entries are dropped and the
                        // remote is applied. Settings always take the remote side.
                        if (r.kind != "settings" && (r.deleted || last.content != content)) {
                            // The local queued write wins; just remember the remote as base.
                            state = state.copy(base = state.base + (r.id to baseOf(r, localId, content)))
                            continue
                        }
                        // The remote already matches (or is settings): drop the queued writes and take it.
                        state = state.copy(queue = state.queue.filter { it.recordId != r.id })
                        accepted.add(Triple(r, localId, content))
                        continue
                    }
                    stuckAt = minOf(stuckAt ?: r.seq, r.seq)
                    continue
                }
                accepted.add(Triple(r, localId, content))
            }

            if (accepted.isNotEmpty()) {
                val rejected = HashSet<String>()
                val orphanedFiles = ArrayList<String>()
                local.update { d0 ->
                    val localRecords = codec.explode(d0)
                    var data = d0
                    for ((r, localId, content) in accepted) {
                        val key = ShareInfo.key(r.kind, localId)
                        val entry = state.base[r.id]
                        val baseContent = if (entry != null && !entry.deleted) entry.content else null
                        val current = localRecords[key]?.content
                        val firstSettings = entry == null && r.kind == "settings"
                        // Local data changed since the last known base: leave it for a later pass.
                        if (current != baseContent && !firstSettings && (entry != null || current != content)) {
                            rejected.add(r.id)
                            continue
                        }
                        if (r.deleted && r.kind == "document") {
                            // The stored file name is read before applyRemote removes the
                            // document, and the file is deleted only after update has returned.
                            data.documents.firstOrNull { it.id == localId }
                                ?.storedFileName
                                ?.takeIf { it.isNotEmpty() }
                                ?.let { orphanedFiles.add(it) }
                        }
                        val next = applyRemote(data, r.kind, localId, content, r.deleted, shareOf(r))
                        // A null from applyRemote rejects the record the same way as a local
                        // clash.
                        if (next == null) {
                            rejected.add(r.id)
                        } else {
                            data = next
                        }
                    }
                    data
                }
                for (name in orphanedFiles) {
                    local.deleteFile(name)
                }
                for ((r, localId, content) in accepted) {
                    if (r.id in rejected) {
                        stuckAt = minOf(stuckAt ?: r.seq, r.seq)
                        continue
                    }
                    // The base moves forward only for applied records; rejected ones lower stuckAt
                    // instead, so they are pulled again.
                    state = state.copy(base = state.base + (r.id to baseOf(r, localId, content)))
                }
            }

            cursor = page.last().seq
            // If a page ends at seq 500 and stuckAt is 420, the stored cursor becomes 419. The
            // local cursor still moves to 500, so paging in this pull goes on past the held-back
            // record.
            state = state.copy(cursor = if (stuckAt != null) minOf(stuckAt - 1L, cursor) else cursor)
            persist()
            // A page shorter than 200 records ends the loop.
            if (page.size < 200) {
                return stuckAt != null
            }
        }
    }

    // Keeps locally stored records in step with a household's shared cloud records, holding all sync
    // bookkeeping in one SyncState that each method reads and then replaces by copy. The sweep reads
    // the household's record ids from the cloud and removes local records the household no longer
    // holds. It deletes their stored files, then prunes and persists the state. Change events diff a
    // queued record's JSON content against its base copy and encrypt a small title-and-fields payload
    // with the household key cached for a given key version.
    // ─── effect ──────────────────────────────────────────────────────────

    /**
     * Reap household-shared base records the household no longer holds: remove them locally
     * too, together with their stored document files. Queued records are kept. Skips entirely
     * if the household read fails (never sweep on partial info).
     */
    private suspend fun sweep() {
        val hh = state.household

        // Every record id the household still holds, read page by page.
        val inHousehold = HashSet<String>()
        // With no household the set stays empty, so every shared base record that is not queued
        // counts as stale below.
        if (hh != null) {
            var offset = 0
            while (true) {
                when (val r = cloud.householdRecordIds(offset, 1000)) {
                    is CloudResult.Fail -> return // never sweep on partial info
                    is CloudResult.Ok -> {
                        inHousehold.addAll(r.value)
                        // A page shorter than 1000 ends the read: 2500 ids arrive as 1000, 1000
                        // and 500; exactly 1000 ids take one more call, which returns none.
                        if (r.value.size < 1000) break
                        offset += r.value.size
                    }
                }
            }
        }

        val queuedIds = state.queue.map { it.recordId }.toSet()

        // Shared base records that are neither in the household nor queued locally.
        val stale = mutableListOf<Pair<String, BaseEntry>>()
        for ((id, b) in state.base) {
            // Records without a householdId are treated as local-only and are never reaped here.
            if (b.householdId != null && id !in inHousehold && id !in queuedIds) {
                stale.add(id to b)
            }
        }
        if (stale.isEmpty()) return

        // Collect the stored files of removed documents while their records are still present.
        val deleteFiles = mutableListOf<String>()
        local.update { doc ->
            var d = doc
            for ((_, b) in stale) {
                if (b.kind == "document") {
                    d.documents.find { it.id == b.localId }?.storedFileName
                        ?.takeIf { it.isNotEmpty() }?.let { deleteFiles.add(it) }
                }
                d = codec.remove(d, b.kind, b.localId)
            }
            d
        }
        // Files are deleted only after the local update has finished.
        for (f in deleteFiles) local.deleteFile(f)
        val reaped = stale.map { it.first }.toSet()
        state = state.copy(
            base = state.base.filterKeys { it !in reaped },
            conflicts = state.conflicts.filter { it.recordId !in reaped },
            blobs = state.blobs.filterKeys { it !in reaped },
        )
        persist()
    }

    // ─── changed fields & change events ──────────────────────────────────

    /** Parse content to its JSON object, or null if not a JSON object (binary / enc blob). */
    private fun changedFieldsObject(content: String?): JsonObject? {
        if (content == null) return null
        return runCatching { json.parseToJsonElement(content).jsonObject }.getOrNull()
    }

    /**
     * Top-level keys whose values differ between before and after, capped at 20. Only
     * meaningful when both sides parse to an object; else none.
     */
    private fun changedFields(before: String?, after: String?): List<String> {
        val b = changedFieldsObject(before) ?: return emptyList()
        val a = changedFieldsObject(after) ?: return emptyList()
        val keys = b.keys + a.keys
        // A key missing on one side compares null against a value, so added and removed keys both
        // count: {a:1,b:2} to {a:1,b:3,c:4} yields [b, c].
        return keys.filter { b[it] != a[it] }.take(20)
    }

    /**
     * Build an encrypted change event (title and changed fields) under the household key for
     * ver, prefixed with ver. Returns null if no key at this ver.
     */
    private fun eventFor(e: QueueEntry, base: BaseEntry?, hhId: String, ver: Int): String? {
        val key = hhKeys["$hhId:$ver"] ?: return null
        val title = codec.title(e.kind, e.content)
        val fields = changedFields(base?.content, e.content)
        val payload = buildJsonObject {
            put("t", title)
            put("f", buildJsonArray { fields.forEach { add(JsonPrimitive(it)) } })
        }
        val blob = SyncCrypto.encryptEvent(key, hhId, payload.toString())
        // Version 3 gives "3:" followed by the blob, so the key version travels with the event.
        return "$ver:$blob"
    }

    /**
     * Removes every queued entry for the record, not only the first.
     */
    private fun dropQueue(rid: String) {
        state = state.copy(queue = state.queue.filter { it.recordId != rid })
    }

    // Pushes this user's queued local changes to the cloud and keeps a base copy of each record as
    // last accepted by the server. The queue, the base map and the household all live in the state
    // object, which is replaced through copies and persisted after each change. Each queued change is
    // sealed with either the user's record key or a household key and sent with the version it was
    // based on. The reply decides whether the change is moved into the base map, reverted, handled as
    // a conflict or removed.
    // Sends queued changes one by one. Returns null without user keys or on a failed push,
    // true after a conflict, a refused change or a stale key, and false otherwise.
    private suspend fun push(): Boolean? {
        val keys = userKeys ?: return null
        val household = state.household
        // Changes tied to a household other than the current one are dropped before sending.
        if (state.queue.any { it.householdId != null && it.householdId != household?.id }) {
            state = state.copy(queue = state.queue.filter { it.householdId == null || it.householdId == household?.id })
            persist()
        }
        var conflicted = false
        while (true) {
            val hh = state.household
            // Takes the first change that is personal, or that belongs to the current household
            // while its current key is held; other changes stay queued.
            val e = state.queue.firstOrNull { q ->
                q.householdId == null || (q.householdId == hh?.id && hh?.haveCurrentKey == true)
            } ?: break
            val entry = state.base[e.recordId]
            val keyRef = SyncEngine.desiredKeyRef(e.scope, hh?.keyVersion)
            // A key reference of "u" uses the user's record key. Any other reference looks up the
            // household key for the current key version.
            val key = if (keyRef == "u") keys.recordKey else hhKeys["${hh!!.id}:${hh.keyVersion}"]
            if (key == null) {
                waitingForKey = true
                return conflicted
            }
            // Uses the queued content, else the last synced content, else an empty JSON object.
            val content = e.content ?: entry?.content ?: "{}"
            val blob = withContext(io) { sealRecord(key, e, keyRef, codec, content) }
            val event = if (e.householdId != null && hh != null)
                eventFor(e, entry, hh.id, hh.keyVersion) else null
            // The attempt is persisted before the request goes out.
            if (!e.attempted) {
                state = state.copy(queue = state.queue.map {
                    if (it.changeId == e.changeId) it.copy(attempted = true) else it
                })
                persist()
            }
            when (val r = cloud.push(
                PushRequest(
                    e.changeId, e.recordId, e.kind, entry?.version ?: 0L, blob,
                    keyRef, e.deleted, e.scope, e.householdId, e.sharedWith, event,
                )
            )) {
                is CloudResult.Fail -> {
                    // A RULE failure keeps the change on this phone and the loop goes on. Any
                    // other failure ends the push with null.
                    if (r.error == CloudError.RULE) {
                        keepLocalOnly(e, "This change couldn't be synced and is kept on this phone.")
                        continue
                    }
                    fail(r)
                    return null
                }
                is CloudResult.Ok -> when (val resp = r.value) {
                    is PushResponse.Applied -> {
                        // Keeps an earlier deletion time when the base entry was already deleted.
                        // Otherwise the deletion time is the current clock value.
                        val deletedAt: Long? = if (!e.deleted) null
                            else if (entry?.deletedAt != null && entry.deleted) entry.deletedAt else clock()
                        // The owner comes from the response, then the previous entry, then this
                        // user.
                        val newBase = state.base + (e.recordId to BaseEntry(
                            e.kind, e.localId, resp.version, content,
                            e.scope, e.householdId, e.sharedWith,
                            resp.ownerId ?: entry?.ownerId ?: userId,
                            userId,
                            resp.updatedAt ?: clock(),
                            e.deleted, deletedAt, keyRef
                        ))
                        state = state.copy(
                            base = newBase,
                            queue = state.queue.filter { it.changeId != e.changeId },
                        )
                        persist()
                    }
                    is PushResponse.Conflict -> {
                        // The loop goes on after a conflict, and true is returned at the end.
                        handleConflict(e, entry, resp.current)
                        conflicted = true
                    }
                    PushResponse.Forbidden -> {
                        revert(e, entry)
                        conflicted = true
                    }
                    PushResponse.Expired -> {
                        local.update { codec.remove(it, e.kind, e.localId) }
                        dropQueue(e.recordId)
                        persist()
                        local.notify(
                            "That record was deleted more than 30 days ago and can't be restored.",
                            true,
                        )
                    }
                    is PushResponse.StaleKey -> {
                        // After the household and its keys are refreshed, the push stops and
                        // returns true.
                        refreshHousehold()
                        distributeKeys()
                        return true
                    }
                }
            }
        }
        // Anything still queued here was skipped for lack of a household key.
        if (state.queue.isNotEmpty()) waitingForKey = true
        return conflicted
    }

    // The codec builds a payload from the entry's local id and content, then
    // SyncCrypto.encryptRecord takes it with the record id, kind and ref.
    private fun sealRecord(key: ByteArray, entry: QueueEntry, ref: String, codec: RecordCodec, content: String): String =
        SyncCrypto.encryptRecord(key, entry.recordId, entry.kind, ref, codec.payload(entry.localId, content))

    // Resolves a queued local change that the server rejected, either by restoring the last known
    // base, keeping the item on this phone only, or three-way merging it with the current remote
    // record. Every path ends the same way: the entry is taken out of the queue with dropQueue, the
    // immutable state is replaced through copy, and then persist runs. New conflicts are added to
    // state.conflicts to be settled later, and merged content reaches the local document through
    // local.update and the codec.
    /**
     * Adds the kind/localId key to the localOnly exclusions and removes every queue entry that has
     * the same recordId, not only e, before saving and showing the note.
     */
    private suspend fun keepLocalOnly(e: QueueEntry, note: String) {
        val exclude = state.localOnly + ShareInfo.key(e.kind, e.localId)
        val q = state.queue.filterNot { it.recordId == e.recordId }
        state = state.copy(localOnly = exclude, queue = q)
        persist()
        local.notify(note, true)
    }

    /**
     * With no base there is no server version to return to, so the item becomes local-only.
     * Otherwise a deleted base removes the local item, and a live one rewrites it with sharing
     * info rebuilt only when the base has a householdId.
     */
    private suspend fun revert(e: QueueEntry, base: BaseEntry?) {
        dropQueue(e.recordId)
        if (base == null) {
            keepLocalOnly(e, "You don't have permission to share that in the household. It stays on this phone only.")
            return
        }
        local.update { d ->
            if (base.deleted) codec.remove(d, base.kind, base.localId)
            else applyRemote(d, base.kind, base.localId, base.content, false,
                base.householdId?.let { ShareInfo(base.scope, it, base.sharedWith) })
        }
        persist()
        val n = codec.title(e.kind, base.content)
        local.notify("Your role doesn't allow that change, so \"$n\" was put back.", true)
    }

    /**
     * cur is the record now on the server. Its decrypted kind and content become the new base on
     * every path except the undecryptable one.
     */
    private suspend fun handleConflict(e: QueueEntry, base: BaseEntry?, cur: RemoteRecord) {
        val curLive = withContext(io) { decrypt(cur) }
        if (curLive == null) {
            // The remote record can't be opened: drop the queued change.
            waitingForKey = cur.keyRef != "u"
            dropQueue(e.recordId)
            persist()
            return
        }
        val (curKind, curContent) = curLive
        val curBase = baseOf(cur, curKind, curContent)
        // When the remote record is deleted, the title comes from the local content instead.
        val title = codec.title(e.kind, if (cur.deleted) e.content else curContent)

        // Both sides deleted the record, so only the base moves forward and no conflict is
        // recorded.
        if (e.deleted && cur.deleted) {
            state = state.copy(base = state.base + (e.recordId to curBase))
            dropQueue(e.recordId)
            persist()
            return
        }
        // A local edit against a remote deletion is recorded as a conflict that keeps the local
        // content, and the local document is left as it is.
        if (!e.deleted && cur.deleted) {
            state = state.copy(
                base = state.base + (e.recordId to curBase),
                conflicts = state.conflicts + SyncConflict(
                    id = newId(), recordId = e.recordId, kind = e.kind, localId = e.localId,
                    type = "deleted_remotely", fields = emptyList(), mine = e.content,
                    theirs = null, theirVersion = cur.version,
                    theirBy = cur.updatedBy, theirAt = cur.updatedAt, title = title,
                ),
            )
            dropQueue(e.recordId)
            persist()
            return
        }
        // A local deletion against a remote edit keeps the remote content in the conflict for the
        // user to choose.
        if (e.deleted) {
            state = state.copy(
                base = state.base + (e.recordId to curBase),
                conflicts = state.conflicts + SyncConflict(
                    id = newId(), recordId = e.recordId, kind = e.kind, localId = e.localId,
                    type = "edited_remotely", fields = emptyList(), mine = e.content,
                    theirs = curContent, theirVersion = cur.version,
                    theirBy = cur.updatedBy, theirAt = cur.updatedAt, title = title,
                ),
            )
            dropQueue(e.recordId)
            persist()
            return
        }

        // A null local content makes the merge see no local change.
        val localContent = e.content ?: curContent
        val remote = curContent
        // This needs a base. Without one, the local scheme is always used, even when nothing was
        // changed.
        val schemeUnchanged = base != null && e.scope == base.scope &&
            e.householdId == base.householdId && e.sharedWith == base.sharedWith
        // A locally changed sharing scheme wins; otherwise the remote one is taken.
        val share = if (schemeUnchanged) shareOf(cur) else e.householdId?.let { ShareInfo(e.scope, it, e.sharedWith) }
        when (val merged = SyncEngine.merge3(e.kind, base?.content, localContent, remote)) {
            is SyncEngine.MergeResult.Clean -> {
                // If canonical returns null, the raw remote content is written.
                val canon = codec.canonical(e.kind, merged.merged) ?: remote
                local.update { d -> applyRemote(d, e.kind, e.localId, canon, false, share) }
            }
            is SyncEngine.MergeResult.Clash -> {
                // On a clash, the partly merged content is still applied, and a "fields" conflict
                // lists the fields that clashed.
                val canon = codec.canonical(e.kind, merged.merged) ?: remote
                local.update { d -> applyRemote(d, e.kind, e.localId, canon, false, share) }
                state = state.copy(
                    conflicts = state.conflicts + SyncConflict(
                        id = newId(), recordId = e.recordId, kind = e.kind, localId = e.localId,
                        type = "fields", fields = merged.fields, mine = localContent,
                        theirs = remote, theirVersion = cur.version,
                        theirBy = cur.updatedBy, theirAt = cur.updatedAt, title = title,
                    ),
                )
            }
        }
        state = state.copy(base = state.base + (e.recordId to curBase))
        dropQueue(e.recordId)
        persist()
    }


    // Resolves a pending sync conflict under a mutex so that conflict state changes one call at a
    // time. The merged record is written through LocalPort, then the conflict is removed and the state
    // is persisted and enqueued.
    // Builds the merged record from per-field choices or custom JSON values, stores it locally
    // and drops the conflict from the saved state.
    suspend fun resolveFields(conflictId: String, choices: Map<String, String>, custom: Map<String, String>): Boolean = mutex.withLock {
        val c: SyncConflict = state.conflicts.find { it.id == conflictId } ?: return false
        // Starts from their version, or mine if theirs is null; with neither, nothing changes.
        var v: String = c.theirs ?: c.mine ?: return false
        for (f in c.fields) {
            val raw: String? = custom[f]
            val element: JsonElement? = if (raw != null) {
                // An unparseable custom value becomes null instead of failing the call.
                runCatching { json.parseToJsonElement(raw) }.getOrNull()
            } else if (choices[f] == "mine") {
                SyncEngine.fieldValue(c.mine, f)
            } else {
                SyncEngine.fieldValue(c.theirs, f)
            }
            v = SyncEngine.withField(v, f, element)
        }
        // On rejection, nothing has been written and the conflict stays pending.
        val canonical: String = codec.canonical(c.kind, v) ?: run {
            return false
        }
        local.update { d: WealthData -> codec.put(d, c.kind, canonical) }
        // Removed only after the local write.
        state = state.copy(conflicts = state.conflicts.filter { it.id != conflictId })
        persist()
        enqueue()
        return true
    }


    // Holds sync state (base snapshot, conflicts, queue, cursor) under a mutex and resolves conflicts
    // by rewriting local data through LocalPort.update and RecordCodec, then persisting and enqueueing
    // while still locked.
    /**
     * Resolves a conflict by keeping the local side or adopting the remote one, then drops the
     * conflict from state. Returns false when no conflict with that id exists.
     */
    suspend fun resolveSide(conflictId: String, keepMine: Boolean): Boolean = mutex.withLock {
        // Unknown ids return false before any local write, persist or enqueue.
        val conflict = state.conflicts.firstOrNull { it.id == conflictId } ?: return@withLock false
        val base = state.base[conflict.recordId]
        // Share info is built only when the base record exists and has a householdId; otherwise
        // null is passed to applyRemote.
        val share = base?.householdId?.let { ShareInfo(base.scope, it, base.sharedWith) }
        if (keepMine) {
            when (conflict.type) {
                // The local record still exists, so nothing to change locally.
                "deleted_remotely" -> Unit
                "edited_remotely" -> local.update { d -> codec.remove(d, conflict.kind, conflict.localId) }
                else -> local.update { d -> conflict.mine?.let { codec.put(d, conflict.kind, it) } }
            }
        } else {
            when (conflict.type) {
                "deleted_remotely" -> local.update { d -> codec.remove(d, conflict.kind, conflict.localId) }
                "edited_remotely" -> local.update { d -> applyRemote(d, conflict.kind, conflict.localId, conflict.theirs, false, share) }
                else -> local.update { d -> conflict.theirs?.let { codec.put(d, conflict.kind, it) } }
            }
        }
        // The conflict leaves state only after the local write, so a throwing update keeps it
        // open.
        state = state.copy(conflicts = state.conflicts.filterNot { it.id == conflictId })
        persist(); enqueue()
        return@withLock true
    }

    // Runs household actions against the cloud one at a time under a mutex, keeping account keys and a
    // cache of household keys. Creating a household needs account keys already set, and invites and
    // revocations share afterChange.
    suspend fun createHousehold(name: String): CloudResult<Unit> = mutex.withLock {
        // Without account keys it fails with AUTH before any key is made or any server call.
        val keys = userKeys ?: return@withLock CloudResult.Fail(
            CloudError.AUTH, "sync_not_set_up",
        )
        val key = SyncCrypto.newHouseholdKey()
        val wrapped = SyncCrypto.wrapForMember(key, keys.publicKey)
        when (val r = cloud.createHousehold(name.trim(), wrapped)) {
            is CloudResult.Fail -> r
            is CloudResult.Ok -> {
                // r.value is the new household id, so household "abc" caches its key under
                // "abc:1".
                hhKeys["${r.value}:1"] = key
                saveKeyCache()
                refreshHousehold()
                CloudResult.Ok(Unit)
            }
        }
    }

    /**
     * A failure passes through unchanged; on success refreshHousehold runs before distributeKeys.
     */
    private suspend fun afterChange(r: CloudResult<*>): CloudResult<Unit> {
        when (r) {
            is CloudResult.Fail -> return r
            is CloudResult.Ok -> {
                refreshHousehold()
                distributeKeys()
                return CloudResult.Ok(Unit)
            }
        }
    }

    suspend fun invite(email: String, role: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.inviteMember(email, role))
    }

    suspend fun revokeInvite(id: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.revokeInvite(id))
    }


    // Funnels invitation and membership calls to a CloudRepository through one shared Mutex, so each
    // call waits until the previous one returns.
    // Each change below runs under the mutex and is then passed through afterChange.

    // ---- Invitations ---------------------------------------------------------

    suspend fun acceptInvite(id: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.acceptInvite(id))
    }

    suspend fun declineInvite(id: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.declineInvite(id))
    }

    // ---- Membership ----------------------------------------------------------

    suspend fun changeRole(user: String, role: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.changeRole(user, role))
    }

    /**
     * Shares its lock with changeRole, so through this instance a transfer never overlaps a role
     * change.
     */
    suspend fun transferOwnership(user: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.transferOwnership(user))
    }


    // Handles removing and leaving a household, reloading it, choosing author display names, building
    // the change trail and listing recently deleted records. Calls that change membership, and
    // refresh, run under the shared mutex and pass the repository result through afterChange. history
    // and recentlyDeleted read state.household and state.base without the lock. history decrypts event
    // details with keys cached in hhKeys, and both listings label people through nameOf.
    // region members
    suspend fun removeMember(user: String): CloudResult<Unit> = mutex.withLock { afterChange(cloud.removeMember(user)) }

    /** Leaves the household and, when that succeeds, syncs again. */
    suspend fun leaveHousehold(): CloudResult<Unit> {
        val result = mutex.withLock { afterChange(cloud.leaveHousehold()) }
        // syncNow runs after withLock has returned, so it is outside the lock; its status is
        // discarded and never changes the returned result.
        if (result is CloudResult.Ok) syncNow()
        return result
    }

    /** Reloads the household; fails with AUTH while sync is not enabled. */
    suspend fun refresh(): CloudResult<Unit> = mutex.withLock {
        if (!enabled) return CloudResult.Fail(CloudError.AUTH)
        val ok = refreshHousehold()
        return if (ok) CloudResult.Ok(Unit) else (lastFailure ?: CloudResult.Fail(CloudError.SERVER))
    }

    /** A display name for an author, staying graceful about people no longer here. */
    fun nameOf(user: String?): String {
        if (user == null) return "Someone"
        if (user == this.userId) return "You"
        // A null from the household lookup means the user is no longer listed, so control falls
        // through to the former-member label.
        state.household?.nameOf(user)?.let { return it }
        return "A former member"
    }
    // endregion

    // region deletion and undo
    /** The change trail, with record names and any details we can decrypt. */
    suspend fun history(recordId: String? = null, limit: Int = 100): CloudResult<List<HistoryItem>> {
        // With no household there is nothing to query, so an empty list is returned as success
        // rather than a failure.
        val hh = state.household ?: return CloudResult.Ok(emptyList())
        return when (val events = cloud.events(hh.id, recordId, limit)) {
            is CloudResult.Ok -> CloudResult.Ok(events.value.map { e ->
                var title: String? = null; var fields: List<String> = emptyList()
                val enc = e.detailEnc
                if (enc != null) {
                    // For "k1:xyz", keyId is "k1" and "xyz" is the part handed to decryptEvent.
                    val keyId = enc.substringBefore(':', "")
                    val key = hhKeys["${hh.id}:$keyId"]
                    // runCatching absorbs decryption or JSON errors, leaving title null and fields
                    // empty so the event is still listed.
                    if (key != null) runCatching {
                        val o = json.parseToJsonElement(
                            SyncCrypto.decryptEvent(key, hh.id, enc.substringAfter(':'))
                        ).jsonObject
                        title = (o["t"] as? JsonPrimitive)?.contentOrNull
                        // Entries in "f" that are not primitives, or are JSON null, are dropped.
                        fields = (o["f"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
                    }
                }
                // Falls back to the local copy's title when the event carried none or could not be
                // decrypted.
                if (title == null && e.recordId != null)
                    title = state.base[e.recordId]?.let { codec.title(it.kind, it.content) }
                HistoryItem(
                    id = e.id, action = e.action, actor = nameOf(e.actorId), at = e.createdAt,
                    title = title, fields = fields, recordId = e.recordId, kind = e.recordKind,
                    target = e.targetUser?.let { nameOf(it) },
                )
            })
            is CloudResult.Fail -> events
        }
    }

    /** Tombstones from the last 30 days that still hold content locally, most recently
     *  deleted first. */
    fun recentlyDeleted(): List<DeletedItem> {
        val hh = state.household
        // 2,592,000,000 is 30 × 86,400,000, so this assumes clock returns epoch milliseconds.
        val cutoff = clock() - 2_592_000_000L
        return state.base.entries
            .filter { (_, e) ->
                e.deleted && e.content != null && (e.deletedAt ?: 0) > cutoff &&
                    e.kind != "settings" &&
                    ((e.householdId == null && e.ownerId == userId) ||
                        (e.householdId != null && e.householdId == hh?.id))
            }
            .map { (rid, e) ->
                DeletedItem(
                    recordId = rid, kind = e.kind, title = codec.title(e.kind, e.content),
                    deletedAt = e.deletedAt ?: 0, by = nameOf(e.updatedBy),
                    canRestore = e.ownerId == userId || (hh != null && hh.canManage),
                )
            }
            .sortedByDescending { it.deletedAt }
    }
    // endregion


    // Keeps one user's in-memory SyncState, which holds cloud metadata by record id, the upload queue
    // and blob signatures, and works against a CloudRepository and a LocalPort. restore writes a
    // soft-deleted row's saved content back into local data under the mutex, then enqueues it. The
    // inspection methods only read state. syncBlobs walks local documents, seals each changed file,
    // uploads it, and records the outcome before persisting.
    // ── Trash ─────────────────────────────────────────────────────

    /** Bring a soft-deleted row back. Returns true if there was something to restore. */
    suspend fun restore(recordId: String): Boolean = mutex.withLock {
        val m = state.base[recordId] ?: return false
        // A live row, or one without saved content, has nothing to restore.
        if (!m.deleted || m.content === null) return false
        // Sharing is rebuilt only when the row has a householdId; otherwise the record comes back
        // unshared.
        local.update { d -> applyRemote(d, m.kind, m.localId, m.content, false, share = if (m.householdId !== null) ShareInfo(m.scope, m.householdId, m.sharedWith) else null) }
        enqueue()
        true
    }

    // ── Inspection ────────────────────────────────────────────────

    /** The metadata a cloud row carries. */
    fun meta(kind: String, localId: String): BaseEntry? {
        // Returns null when no cloud record is mapped to this kind and local id.
        val id = state.recordIdFor(kind, localId) ?: return null
        return state.base[id]
    }

    /** The cloud record id of a local record, once it has been queued or pulled. */
    fun recordId(kind: String, localId: String): String? = state.recordIdFor(kind, localId)

    /**
     * Keys of live household records that are owned by another user.
     */
    fun foreignHouseholdKeys(): Set<String> =
        state.base.values
            .filter { it.householdId !== null && it.ownerId != userId && !it.deleted }
            .map { ShareInfo.key(it.kind, it.localId) }
            .toSet()

    // ── Blob sync ─────────────────────────────────────────────────

    internal fun blobId(stored: String): String =
        UUID.nameUUIDFromBytes(stored.toByteArray()).toString()

    private suspend fun syncBlobs() {
        val d = local.read()
        for (doc in d.documents) {
            if (doc.storedFileName.isEmpty()) continue
            val recordId = state.recordIdFor("document", doc.id) ?: continue
            val m = state.base[recordId] ?: continue
            if (m.deleted) continue
            // Skip records that are still waiting in the upload queue.
            if (state.queue.any { it.recordId == recordId }) continue
            val stored = doc.storedFileName
            // Both the key reference and the stored file name are in the signature, so "k1|a.pdf"
            // becoming "k2|a.pdf" triggers a fresh upload.
            val signature = "${m.keyRef}|$stored"
            if (state.blobs[recordId] == signature) continue

            // Too big: one plain sentence, once. The file stays on the device.
            if (state.blobs[recordId] == "toolarge|$stored") continue
            if (!local.hasFile(stored)) continue
            val key = keyFor(m.keyRef, m.householdId) ?: continue
            val bytes = local.readFile(stored) ?: continue

            // Sealing runs on the io dispatcher.
            val sealed = withContext(io) { sealBlob(key, recordId, doc = doc, entry = m, bytes = bytes) }
            // nameUUIDFromBytes is deterministic, so the same stored name always maps to the same
            // path under the record.
            when (val up = cloud.uploadBlob(path = "$recordId/${blobId(stored)}", bytes = sealed)) {
                is CloudResult.Ok -> state = state.copy(blobs = state.blobs + (recordId to signature))
                is CloudResult.Fail -> when (up.error) {
                    CloudError.TOO_LARGE -> {
                        // This marker blocks retries until the stored file name changes.
                        state = state.copy(blobs = state.blobs + (recordId to "toolarge|$stored"))
                        local.notify("\"${doc.title}\" is too large to sync. It stays on this phone.", true)
                    }
                    // Storage, network and auth failures end the whole pass; other errors skip
                    // this document until the next pass.
                    CloudError.STORAGE_FULL -> { fail(up); return }
                    CloudError.OFFLINE, CloudError.AUTH -> { fail(up); return }
                    else -> Unit
                }
            }
            // Reached after success, TOO_LARGE or any other failure, so progress is saved one
            // document at a time.
            persist()
        }
    }

    // Gives SyncCrypto.encryptBlob the key, rid, bytes, the base entry's keyRef and a blob id taken
    // from the document's stored file name.
    private fun sealBlob(key: ByteArray, rid: String, doc: VaultDocument, entry: BaseEntry, bytes: ByteArray): ByteArray =
        SyncCrypto.encryptBlob(key, rid, blobId(doc.storedFileName), entry.keyRef, bytes)

    // Restores a document's file from the cloud. It finds the document's remote record, downloads the
    // encrypted blob and resolves the key that the blob names. It then decrypts on the io dispatcher
    // and writes the plaintext locally. Shared sync state changes only under the mutex and is then
    // persisted.
    /** Downloads and decrypts a document's file when it is not stored locally yet. */
    suspend fun fetchFile(doc: VaultDocument): CloudResult<Unit> {
        // No stored file, or one already on disk, counts as success with no network call.
        if (doc.storedFileName.isEmpty()) return CloudResult.Ok(Unit)
        if (local.hasFile(doc.storedFileName)) return CloudResult.Ok(Unit)
        if (!enabled) return CloudResult.Fail(CloudError.NOT_FOUND)
        // Without a remote record id there is nothing to download.
        val rid = state.recordIdFor("document", doc.id) ?: return CloudResult.Fail(CloudError.NOT_FOUND)

        val blob = when (val r = cloud.downloadBlob("$rid/${blobId(doc.storedFileName)}")) {
            is CloudResult.Fail -> return r
            is CloudResult.Ok -> r.value
        }
        val ref = SyncCrypto.blobKeyRef(blob) ?: return CloudResult.Fail(CloudError.SERVER, "bad_file")
        val hh = state.base[rid]?.householdId
        val sessionKey = keyFor(ref, hh) ?: return CloudResult.Fail(CloudError.FORBIDDEN, "no_key")
        val plain = try {
            // Decryption uses the same record id and blob id as the download, and a CryptoException
            // becomes a bad_file failure.
            withContext(io) { SyncCrypto.decryptBlob(sessionKey, rid, blobId(doc.storedFileName), blob) }
        } catch (e: CryptoException) { return CloudResult.Fail(CloudError.SERVER, "bad_file") }

        if (!local.writeFile(doc.storedFileName, plain)) return CloudResult.Fail(CloudError.STORAGE_FULL)

        mutex.withLock {
            // Remembers the key reference and local file name restored for this record.
            state = state.copy(blobs = state.blobs + (rid to "$ref|${doc.storedFileName}"))
            persist()
        }
        return CloudResult.Ok(Unit)
    }

    fun close() { job?.cancel() }
}
