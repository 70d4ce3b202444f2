package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

/**
 * A record write queued for upload to the cloud.
 *
 * The domain row is referenced by [kind] + [localId]; the scope flag selects the
 * target ledger (personal or household).
 */
@Serializable
data class QueueEntry(
    val changeId: String,
    val recordId: String,
    val kind: String,
    val localId: String,
    /** The row's encoded payload at enqueue time, or null when the entry carries none. */
    val content: String? = null,
    val deleted: Boolean = false,
    val scope: String = "personal",
    val householdId: String? = null,
    val sharedWith: List<String> = emptyList(),
    /** True once a push of this entry has been attempted while it is still queued. */
    val attempted: Boolean = false,
    /** Epoch ms when this entry was enqueued; 0 = unset. */
    val createdAt: Long = 0L,
)
