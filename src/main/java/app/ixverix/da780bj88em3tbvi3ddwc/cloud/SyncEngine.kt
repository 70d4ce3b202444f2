/*
 * Builds the outbound edit queue from local records and the last remote-confirmed state, and
 * merges concurrent JSON edits field by field. diff first maps each local key to a record id,
 * taking ids from base and then from the queue so that queued ids win. It then queues additions
 * and edits from local records, and queues deletions for known records that no longer exist
 * locally. Every new entry goes through enqueue, which keeps one un-attempted entry per record.
 * merge3, fieldValue and withField all parse text through obj, so null or unparsable content acts
 * as an empty object.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The pure half of sync: diffing "what the database holds" against "what the
 * remote last confirmed", and three-way merging concurrent edits field-by-field.
 */
object SyncEngine {

    private val json = Json { ignoreUnknownKeys = true }

    /** The one place a record's scope decides which key encrypts it. */
    fun desiredKeyRef(scope: String, keyVersion: Int?): String =
        if (scope == "personal") "u"
        else "h:${keyVersion ?: 0}"

    /**
     * A record with no share counts as personal.
     */
    private fun scopeOf(share: ShareInfo?) = share?.scope ?: "personal"

    /** Fold `local` (+ removals) into `state`, returning the new state. */
    fun diff(state: SyncState, local: Map<String, LocalRecord>, ctx: DiffContext): SyncState {
        // Records in conflict are skipped by both passes until they leave state.conflicts.
        val conflicting = state.conflicts.map { ShareInfo.key(it.kind, it.localId) }.toSet()

        // localKey → recordId, from the durable map completed by anything in flight.
        val recordOf = HashMap<String, String>()
        for ((recordId, base) in state.base) {
            recordOf[ShareInfo.key(base.kind, base.localId)] = recordId
        }
        // Queue entries are written after base entries, so an in-flight record id replaces the
        // base one for the same local key.
        for (entry in state.queue) {
            recordOf[ShareInfo.key(entry.kind, entry.localId)] = entry.recordId
        }

        var queue = state.queue.toMutableList()

        // 1. Additions and edits.
        for ((lkey, rec) in local) {
            if (lkey in conflicting || lkey in state.localOnly) continue
            val sh = rec.share
            // Records shared into a household other than the current one are skipped.
            if (sh != null && sh.householdId != ctx.householdId) continue // decrypt gate

            val scope = scopeOf(sh)
            val householdId = sh?.householdId
            // A joint list is all within the household; per-user grants are off-model.
            val sharedWith = if (scope == "joint") emptyList()
            else sh?.sharedWith?.sortedBy { it } ?: emptyList()

            // A record never pushed or queued gets a record id from the account, kind and local
            // id.
            val recordId = recordOf[lkey] ?: RecordCodec.recordId(ctx.accountId, rec.kind, rec.localId)
            val base = state.base[recordId]
            val last = queue.lastFor(recordId)
            val lastContent = last?.content ?: base?.content
            // With no queued or base history, deleted defaults to true, so a brand-new record is
            // never treated as unchanged.
            val lastDeleted = last?.deleted ?: base?.deleted ?: true
            val lastScope = last?.scope ?: base?.scope
            // An explicit null check is used because a queued null household is a real value; an
            // elvis operator would fall back to the base value.
            val lastHousehold = if (last != null) last.householdId else base?.householdId
            val lastShare = last?.sharedWith ?: base?.sharedWith

            val unchanged = !lastDeleted &&
                lastContent == rec.content &&
                lastScope == scope &&
                lastHousehold == householdId &&
                lastShare == sharedWith
            if (unchanged) {
                // A scope move re-keys the record even if its bytes have not changed.
                val keyChanged = base?.keyRef != desiredKeyRef(scope, ctx.keyVersion)
                // A re-key is queued only if nothing is queued yet, a base exists, and its keyRef
                // differs from the desired one. The user must own the record or be owner or admin,
                // the scope must not be personal, and a key version must be known. The new entry's
                // content equals the base content.
                if (last == null && base != null && keyChanged &&
                    (base.ownerId == ctx.userId || ctx.role == "owner" || ctx.role == "admin") &&
                    scope != "personal" && ctx.keyVersion != null
                ) {
                    queue.add(
                        QueueEntry(
                            changeId = ctx.newId(), recordId = recordId, kind = rec.kind,
                            localId = rec.localId, content = rec.content, deleted = false,
                            scope = scope, householdId = householdId,
                            sharedWith = sharedWith, attempted = false, createdAt = ctx.now,
                        ),
                    )
                }
                continue
            }
            queue = queue.enqueue(
                recordId,
                QueueEntry(
                    changeId = ctx.newId(), recordId = recordId, kind = rec.kind,
                    localId = rec.localId, content = rec.content, deleted = false,
                    scope = scope, householdId = householdId,
                    sharedWith = sharedWith, attempted = false, createdAt = ctx.now,
                ),
                base,
            )
        }

        // 2. Deletions: anything we pushed before that is no longer here.
        val handled = HashSet<String>()
        // This pass walks record ids from base and from the queue as it was before pass 1; the
        // handled set visits each id once, even if it appears in both or is queued several times.
        for (recordId in (state.base.keys + state.queue.map { it.recordId })) {
            if (!handled.add(recordId)) continue

            val base = state.base[recordId]
            val lastQueued = queue.lastFor(recordId)
            // Ids with no known kind or local id are skipped.
            val kind = lastQueued?.kind ?: base?.kind ?: continue
            val localId = lastQueued?.localId ?: base?.localId ?: continue
            val lkey = ShareInfo.key(kind, localId)

            if (lkey in local) continue
            if (lkey in conflicting || lkey in state.localOnly) continue
            // Settings records are never queued for deletion.
            if (kind == "settings") continue

            // A record is live when its latest queued entry, or its base if nothing is queued, is
            // not a deletion.
            val live = (lastQueued != null && !lastQueued.deleted) ||
                (lastQueued == null && base != null && !base.deleted)
            if (!live) continue

            // A record that never reached the remote has no base and no attempted entry, so its
            // queued entries are dropped instead of sending a delete.
            if (base == null && queue.none { it.recordId == recordId && it.attempted }) {
                queue.removeAll { it.recordId == recordId }
                continue
            }
            val q = lastQueued
                ?: QueueEntry(
                    changeId = "",
                    recordId = recordId,
                    kind = kind,
                    localId = localId,
                    content = base!!.content, deleted = false, scope = base.scope,
                    householdId = base.householdId, sharedWith = base.sharedWith,
                )

            // Out of scope: we do not own this record, so the corpse waits.
            if (q.householdId != null && q.householdId != ctx.householdId) continue

            // The tombstone carries the last known content, scope, household and share list.
            queue = queue.enqueue(
                recordId,
                QueueEntry(
                    changeId = ctx.newId(), recordId = recordId, kind = kind,
                    localId = localId, content = q.content, deleted = true,
                    scope = q.scope, householdId = q.householdId, sharedWith = q.sharedWith,
                    attempted = false, createdAt = ctx.now,
                ),
                base,
            )
        }

        return state.copy(queue = queue)
    }

    private fun List<QueueEntry>.lastFor(recordId: String): QueueEntry? =
        lastOrNull { it.recordId == recordId }

    /** One outbound edit per record per push. */
    private fun MutableList<QueueEntry>.enqueue(
        recordId: String,
        entry: QueueEntry,
        base: BaseEntry?,
    ): MutableList<QueueEntry> {
        // Only the newest entry for the record is considered; if it is attempted (in flight), the
        // new entry is queued behind it.
        val idx = indexOfLast { it.recordId == recordId }
        val existing = if (idx >= 0) this[idx] else null
        if (existing == null || existing.attempted) {
            add(entry)
            return this
        }
        // Reverting to the accepted shape cancels rather than echoing it.
        val alive = base != null && !base.deleted && !entry.deleted
        val matchesBase = alive &&
            base!!.content == entry.content && base.scope == entry.scope &&
            base.householdId == entry.householdId && base.sharedWith == entry.sharedWith
        val nothingInFlight = none { it.recordId == recordId && it.attempted }
        // Example: base content A, an un-attempted entry B, and the local record back at A; the
        // entry is removed, so nothing is sent.
        if (matchesBase && nothingInFlight) {
            removeAt(idx)
        } else {
            // The existing changeId and createdAt are kept, so the entry holds its place in the queue.
            this[idx] = existing.copy(
                content = entry.content, deleted = entry.deleted, scope = entry.scope,
                householdId = entry.householdId, sharedWith = entry.sharedWith,
            )
        }
        return this
    }

    // ── Three-way merge ─────────────────────────────────────────────────────

    sealed interface MergeResult {
        data class Clean(val merged: String) : MergeResult
        data class Clash(val merged: String, val fields: List<String>) : MergeResult
    }

    /**
     * Null text, invalid JSON or a non-object value all become an empty object.
     */
    private fun obj(text: String?): JsonObject =
        text?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: JsonObject(emptyMap())

    /**
     * Merge the remote version into our edit a field at a time. Where both sides
     * moved the same field off the shared base and disagree, take the remote value
     * and report the clash. Rates are the exception: the whole record is
     * last-write-wins by `updatedAt`.
     */
    fun merge3(kind: String, base: String?, mine: String, theirs: String): MergeResult {
        if (kind == "rate") {
            // Ties go to theirs, and a missing or non-numeric updatedAt counts as 0.
            val winner = if (obj(mine).updatedAt() > obj(theirs).updatedAt()) mine else theirs
            return MergeResult.Clean(winner)
        }

        val b = obj(base)
        val m = obj(mine)
        val t = obj(theirs)
        // Output order is theirs' keys first, then keys found only in mine; keys present only in
        // base are never visited, so they drop out.
        val fields = LinkedHashSet<String>().apply { addAll(t.keys); addAll(m.keys) }
        val out = linkedMapOf<String, JsonElement>()
        val clashed = mutableListOf<String>()
        for (field in fields) {
            val bv = b[field]
            val mv = m[field]
            val tv = t[field]
            // A null value means the field is absent, so a removal on one side against an
            // unchanged other side leaves the field out. Example: base x=1, mine x=2, theirs x=3
            // gives a clash with x=3 in the output.
            when {
                mv == tv -> if (mv != null) out[field] = mv
                mv == bv -> if (tv != null) out[field] = tv
                tv == bv -> if (mv != null) out[field] = mv
                else -> {
                    clashed.add(field)
                    if (tv != null) out[field] = tv
                }
            }
        }
        val merged = JsonObject(out).toString()
        return if (clashed.isEmpty()) MergeResult.Clean(merged) else MergeResult.Clash(merged, clashed)
    }

    private fun JsonObject.updatedAt(): Long =
        (get("updatedAt") as? JsonPrimitive)?.longOrNull ?: 0L

    /**
     * Returns null if the content is missing or unparsable, or if it lacks the field.
     */
    fun fieldValue(content: String?, field: String): JsonElement? = obj(content)[field]

    /** Set `field` on `content`, or drop it when `value` is null, and re-encode. */
    fun withField(content: String, field: String, value: JsonElement?): String {
        // If the content does not parse, the result holds only the given field.
        val m = obj(content).toMutableMap()
        if (value == null) m.remove(field) else m[field] = value
        return JsonObject(m).toString()
    }
}
