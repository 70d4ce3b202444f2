/*
 * Resolves a queued local change that the server rejected, either by restoring the last known
 * base, keeping the item on this phone only, or three-way merging it with the current remote
 * record. Every path ends the same way: the entry is taken out of the queue with dropQueue, the
 * immutable state is replaced through copy, and then persist runs. New conflicts are added to
 * state.conflicts to be settled later, and merged content reaches the local document through
 * local.update and the codec.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import kotlinx.coroutines.withContext

class CloudSync {

    private lateinit var io: kotlinx.coroutines.CoroutineDispatcher

    private lateinit var scope: kotlinx.coroutines.CoroutineScope
    private lateinit var local: LocalPort
    internal lateinit var codec: RecordCodec
    private lateinit var newId: () -> String
    private lateinit var state: SyncState

    /**
     * Set by handleConflict when a remote record can't be decrypted and its keyRef is anything
     * other than "u".
     */
    private var waitingForKey = false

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
                    knd = "deleted_remotely", fields = emptyList(), localContent = e.content,
                    remoteContent = null, version = cur.version,
                    updatedBy = cur.updatedBy, updatedAt = cur.updatedAt, title = title,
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
                    knd = "edited_remotely", fields = emptyList(), localContent = e.content,
                    remoteContent = curContent, version = cur.version,
                    updatedBy = cur.updatedBy, updatedAt = cur.updatedAt, title = title,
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
                        knd = "fields", fields = merged.fields, localContent = localContent,
                        remoteContent = remote, version = cur.version,
                        updatedBy = cur.updatedBy, updatedAt = cur.updatedAt, title = title,
                    ),
                )
            }
        }
        state = state.copy(base = state.base + (e.recordId to curBase))
        dropQueue(e.recordId)
        persist()
    }

}
