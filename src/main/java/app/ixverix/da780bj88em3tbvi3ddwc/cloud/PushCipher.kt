/*
 * A deferred call in which the codec builds a payload from the entry's local id and content, then
 * SyncCrypto.encryptRecord takes it with the record id, kind and ref.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

private class PushCipher(
    private val key: ByteArray,
    private val entry: QueueEntry,
    private val ref: String,
    private val sync: CloudSync,
    private val content: String,
) {
    suspend operator fun invoke(): String = SyncCrypto.encryptRecord(
        key, entry.recordId, entry.kind, ref, sync.codec.payload(entry.localId, content),
    )
}
