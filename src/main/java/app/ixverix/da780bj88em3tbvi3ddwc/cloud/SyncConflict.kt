/*
 * Defines a serializable record of one clash between a local and a cloud copy of the same record.
 * It holds the clashing field keys, both versions as optional strings, and the cloud side's
 * version, author and time, with defaults so that sparse input still decodes.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

/**
 * SyncConflict — a review item for a record whose local copy ("mine") and cloud copy
 * ("theirs") clash.
 */
@Serializable
data class SyncConflict(
    val id: String,
    val recordId: String,
    val kind: String,
    val localId: String,
    val type: String,
    /** Only the clashing field keys. */
    val fields: List<String> = emptyList(),
    /** My version of the record or its clashing fields, if any. */
    val mine: String? = null,
    /** Their version of the record or its clashing fields, if any. */
    val theirs: String? = null,
    /** Their server version. */
    val theirVersion: Long = 0,
    val theirBy: String? = null,
    val theirAt: Long = 0,
    val title: String = "",
) {
    /**
     * These are compile-time string constants, inlined wherever they are used; the class itself
     * never reads them.
     */
    companion object {
        const val FIELDS = "fields"
        const val EDITED_REMOTELY = "edited_remotely"
        const val DELETED_REMOTELY = "deleted_remotely"
    }
}
