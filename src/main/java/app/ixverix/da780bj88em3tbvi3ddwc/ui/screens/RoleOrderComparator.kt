/*
 * Sorts household members by a fixed role ranking from owner to viewer.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.MemberInfo

// Orders members by role rank, owner first; unknown roles (index -1) sort before all known ones.
internal class RoleOrderComparator : Comparator<MemberInfo> {
    /**
     * Example: admin is index 1 and viewer is index 3, so admin sorts first.
     */
    override fun compare(a: MemberInfo, b: MemberInfo): Int =
        compareValues(
            listOf("owner", "admin", "editor", "viewer").indexOf(a.role),
            listOf("owner", "admin", "editor", "viewer").indexOf(b.role)
        )
}
