/*
 * Pulls remote record pages from the cloud starting at the stored cursor, decrypts each one and
 * filters it against known base versions, open conflicts and queued local writes. Records that
 * pass are applied to local data in one local.update call per page. SyncState is immutable and
 * replaced through copy, so each step reads the latest snapshot. persist runs after every
 * non-empty page, so an interrupted pull resumes from the last saved cursor. Records that cannot
 * be applied yet pull the stored cursor back to just before the smallest such seq, so a later pull
 * sees them again.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Keeps the local vault in step with the cloud: catches up remote changes page by page, applies the
 * ones that do not clash with local edits and advances the stored cursor. Persists after every page.
 */
@Suppress("ReturnCount", "CyclomaticComplexMethod", "LongParameterList", "FunctionNaming", "FunctionOverloading", "ThrowsCount", "NestedBlockDepth", "UnusedPrivateProperty", "UnusedParameter", "TooManyFunctions", "UnusedPrivateMember", "EmptyFunctionBlock", "ComplexCondition")
class CloudSync(
    private val cloud: CloudRepository,
    private val local: LocalPort,
    private val codec: RecordCodec,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    /**
     * Holds the cursor, the base entry per record id, open conflicts and the write queue; every
     * change replaces the whole value through copy.
     */
    private var state = SyncState()

    /** True while remote records of the current household key could not be decrypted yet. */
    private var waitingForKey = false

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
                                    remoteContent = if (r.deleted) null else content,
                                    remoteVersion = r.version,
                                    remoteUpdatedBy = r.updatedBy,
                                    remoteUpdatedAt = r.updatedAt,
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
}
