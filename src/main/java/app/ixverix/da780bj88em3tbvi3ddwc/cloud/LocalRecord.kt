/*
 * Holds one local record and its optional share metadata, deriving a key from kind and localId.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo

/**
 * A local record: its kind, local id, content, and share metadata.
 */
data class LocalRecord(
    val kind: String,
    val localId: String,
    val content: String,
    val share: ShareInfo?,
) {
    /**
     * Recomputed on every read; not part of the data class's equality or copy.
     */
    val key: String get() = ShareInfo.key(kind, localId)
}
