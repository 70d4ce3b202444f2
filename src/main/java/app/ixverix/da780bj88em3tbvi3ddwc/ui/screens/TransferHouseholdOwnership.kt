/*
 * Transfers household ownership to the given member, identified by userId, returning the cloud's
 * result for the caller.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.MemberInfo

internal suspend fun transferHouseholdOwnership(cloud: CloudSync, member: MemberInfo): CloudResult<Unit> {
    return cloud.transferOwnership(member.userId)
}
