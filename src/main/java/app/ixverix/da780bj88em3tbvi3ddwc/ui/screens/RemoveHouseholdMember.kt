/*
 * Removes a member from the household by userId and hands the cloud's result back to the caller
 * unchanged.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.MemberInfo

internal suspend fun removeHouseholdMember(cloud: CloudSync, member: MemberInfo): CloudResult<Unit> {
    return cloud.removeMember(member.userId)
}
