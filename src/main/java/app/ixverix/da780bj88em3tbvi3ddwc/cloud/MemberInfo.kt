package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

/** A member with their role, name, and key status. */
@Serializable
data class MemberInfo(
    val userId: String,
    val role: String,
    val name: String,
    val hasKey: Boolean,
    val hasPublicKey: Boolean,
)
