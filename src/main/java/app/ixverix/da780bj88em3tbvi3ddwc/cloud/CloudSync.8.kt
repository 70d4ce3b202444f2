/*
 * Pushes this user's queued local changes to the cloud and keeps a base copy of each record as
 * last accepted by the server. The queue, the base map and the household all live in the state
 * object, which is replaced through copies and persisted after each change. Each queued change is
 * sealed with either the user's record key or a household key and sent with the version it was
 * based on. The reply decides whether the change is moved into the base map, reverted, handled as
 * a conflict or removed.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

@Suppress("TooManyFunctions", "LongParameterList")
class CloudSync(
    private val userId: String,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val cloud: CloudRepository,
    private val local: LocalPort,
    private val codec: RecordCodec,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Holds the household, the pending change queue and the base map keyed by record id.
    private var state: SyncState
    private var userKeys: UserKeys? = null
    // Household keys keyed as "householdId:keyVersion", for example "h1:3".
    private val hhKeys = HashMap<String, ByteArray>()
    // Set when a queued change can't be sent yet because its key is missing.
    private var waitingForKey = false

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

}
