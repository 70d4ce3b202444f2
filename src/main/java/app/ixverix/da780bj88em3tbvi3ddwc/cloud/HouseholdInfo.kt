/*
 * Serializable household record holding the caller's role, members and invites, with role-based
 * permission checks and member name lookup.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdInfo(
    val id: String,
    val name: String,
    val ownerId: String,
    val keyVersion: Int,
    val role: String,
    val members: List<MemberInfo> = emptyList(),
    val invites: List<InviteInfo> = emptyList(),
    val haveCurrentKey: Boolean = false,
) {
    val canManage: Boolean get() = role == "owner" || role == "admin"
    /**
     * Any role except exactly "viewer", unknown strings included, can edit.
     */
    val canEdit: Boolean get() = role != "viewer"
    /**
     * The first matching member wins, and a blank name gives null.
     */
    fun nameOf(userId: String?): String? =
        members.firstOrNull { it.userId == userId }?.name?.takeIf { it.isNotBlank() }
}
