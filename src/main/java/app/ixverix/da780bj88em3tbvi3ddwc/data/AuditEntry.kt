package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.Serializable

/** A single recorded account action. */
@Serializable
data class AuditEntry(
    val id: String = newId(),
    val date: Long = System.currentTimeMillis(),
    val action: String,
    val detail: String,
)
