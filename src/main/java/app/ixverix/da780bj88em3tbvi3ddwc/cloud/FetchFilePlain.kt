/*
 * A deferred call that passes the key, rid, bytes and a blob id to SyncCrypto.decryptBlob;
 * CloudSync derives the blob id from the document's stored file name.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument

private class FetchFilePlain(
    private val key: ByteArray,
    private val rid: String,
    private val sync: CloudSync,
    private val doc: VaultDocument,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke(): ByteArray =
        SyncCrypto.decryptBlob(key, rid, sync.blobId(doc.storedFileName), bytes)
}
