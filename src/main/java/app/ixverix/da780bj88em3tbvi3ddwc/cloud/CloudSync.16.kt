/*
 * Restores a document's file from the cloud. It finds the document's remote record, downloads the
 * encrypted blob and resolves the key that the blob names. It then decrypts on the io dispatcher
 * and writes the plaintext locally. Shared sync state changes only under the mutex and is then
 * persisted.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument
import app.ixverix.da780bj88em3tbvi3ddwc.security.CryptoException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CloudSync(
    private val cloud: CloudRepository,
    private val local: LocalPort,
    private val io: CoroutineDispatcher,
) {
    private var job: Job? = null
    private val mutex = Mutex()
    private var state = SyncState()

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
            // Decryption uses the same record-scoped path as the download, and a CryptoException
            // becomes a bad_file failure.
            withContext(io) { SyncCrypto.decryptFile(sessionKey, "$rid/${blobId(doc.storedFileName)}", blob) }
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
