package app.ixverix.da780bj88em3tbvi3ddwc.security

import kotlinx.serialization.Serializable

/** One security event. [kind] is the event category; [detail] is an
 *  optional short context string. */
@Serializable
data class SecurityEvent(
    val at: Long,
    val kind: SecurityEventKind,
    val detail: String = "",
)
