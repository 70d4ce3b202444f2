/*
 * Changes a household member's role, addressing the member by userId, and returns the cloud's
 * result without handling it.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.MemberInfo

internal suspend fun changeMemberRole(cloud: CloudSync, member: MemberInfo, role: String): CloudResult<Unit> {
    return cloud.changeRole(member.userId, role)
}
