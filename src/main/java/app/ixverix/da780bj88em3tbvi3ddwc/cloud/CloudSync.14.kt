/*
 * Handles removing and leaving a household, reloading it, choosing author display names, building
 * the change trail and listing recently deleted records. Calls that change membership, and
 * refresh, run under the shared mutex and pass the repository result through afterChange. history
 * and recentlyDeleted read state.household and state.base without the lock. history decrypts event
 * details with keys cached in hhKeys, and both listings label people through nameOf.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/*
 * This file shows part 14 of 16 of the CloudSync class. This part covers removing and leaving
 * a household, refreshing, looking up display names, the change history and the recently
 * deleted listing. Members declared in other parts that this part uses:
 *
 * val enabled: Boolean
 * suspend fun syncNow(): CloudStatus
 * private suspend fun refreshHousehold(): Boolean
 * private suspend fun afterChange(r: CloudResult<*>): CloudResult<Unit>
 */
class CloudSync(
    private val cloud: CloudRepository,
    private val userId: String?,
    private val json: Json,
    private val codec: RecordCodec,
    private val clock: () -> Long,
) {
    /**
     * refresh returns this stored failure when refreshHousehold reports false, and falls back to
     * SERVER when none is stored.
     */
    private var lastFailure: CloudResult.Fail? = null
    /**
     * Guards membership changes and refresh only; nameOf, history and recentlyDeleted read state
     * without taking it.
     */
    private val mutex = Mutex()
    private var state: SyncState
    /**
     * Keyed as "householdId:keyId", matching the lookup history builds from an event's detail
     * prefix.
     */
    private val hhKeys = HashMap<String, ByteArray>()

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
                    id = e.id, action = e.action, actorName = nameOf(e.actorId), at = e.createdAt,
                    title = title, fields = fields, recordId = e.recordId, recordKind = e.recordKind,
                    targetName = e.targetUser?.let { nameOf(it) },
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
                    deletedAt = e.deletedAt ?: 0, updatedByName = nameOf(e.updatedBy),
                    canUndo = e.ownerId == userId || (hh != null && hh.canManage),
                )
            }
            .sortedByDescending { it.deletedAt }
    }
    // endregion

}
