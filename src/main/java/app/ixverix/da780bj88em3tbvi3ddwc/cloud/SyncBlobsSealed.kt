/*
 * A deferred call that gives SyncCrypto.encryptBlob the key, rid, bytes, the base entry's keyRef
 * and a blob id taken from the document's stored file name.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument

private class SyncBlobsSealed(
    private val key: ByteArray,
    private val rid: String,
    private val sync: CloudSync,
    private val doc: VaultDocument,
    private val entry: BaseEntry,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke(): ByteArray = SyncCrypto.encryptBlob(
        key, rid, sync.blobId(doc.storedFileName), entry.keyRef, bytes,
    )
}
