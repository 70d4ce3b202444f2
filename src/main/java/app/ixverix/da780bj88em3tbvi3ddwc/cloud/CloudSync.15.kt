/*
 * Keeps one user's in-memory SyncState, which holds cloud metadata by record id, the upload queue
 * and blob signatures, and works against a CloudRepository and a LocalPort. restore writes a
 * soft-deleted row's saved content back into local data under the mutex, then enqueues it. The
 * inspection methods only read state. syncBlobs walks local documents, seals each changed file,
 * uploads it, and records the outcome before persisting.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudSync(
    private val userId: String,
    private val cloud: CloudRepository,
    private val local: LocalPort,
    private val io: CoroutineDispatcher,
    private val mutex: Mutex = Mutex(),
) {
    /**
     * Replaced as a whole through copy rather than mutated in place.
     */
    private var state = SyncState()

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
            val sealed = withContext(io) { sealBlob(key, recordId, doc = doc, bytes = bytes) }
            // nameUUIDFromBytes is deterministic, so the same stored name always maps to the same
            // path under the record.
            when (val up = cloud.uploadBlob(path = "$recordId/${blobId(stored)}", blob = sealed)) {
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
}
