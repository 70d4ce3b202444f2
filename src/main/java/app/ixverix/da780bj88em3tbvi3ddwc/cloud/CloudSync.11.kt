/*
 * Holds sync state (base snapshot, conflicts, queue, cursor) under a mutex and resolves conflicts
 * by rewriting local data through LocalPort.update and RecordCodec, then persisting and enqueueing
 * while still locked.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudSync(
    private val local: LocalPort,
    private val codec: RecordCodec = RecordCodec(),
) {
    /**
     * Guards state; withLock is not reentrant, so nothing inside it may lock it again.
     */
    private val mutex = Mutex()
    private var state: SyncState = SyncState(
        base = linkedMapOf(), conflicts = emptyList(), queue = emptyList(), cursor = null
    )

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
}
