/*
 * Holds one serializable entry record; only kind, localId and version must be supplied, and every
 * other field falls back to a default.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

/**
 * Deletion is kept as the deleted flag plus an optional deletedAt, which default to false and
 * null.
 */
@Serializable
data class BaseEntry(
    val kind: String,
    val localId: String,
    val version: Long,
    val content: String? = null,
    val scope: String = "personal",
    val householdId: String? = null,
    val sharedWith: List<String> = emptyList(),
    val ownerId: String = "",
    val updatedBy: String? = null,
    val updatedAt: Long = 0L,
    val deleted: Boolean = false,
    val deletedAt: Long? = null,
    val keyRef: String = "u",
)
