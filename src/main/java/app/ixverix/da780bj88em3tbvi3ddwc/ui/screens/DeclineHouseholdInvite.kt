/*
 * Declines an incoming household invite by its id and returns the cloud's result, leaving success
 * or error handling to the caller.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.IncomingInvite

internal suspend fun declineHouseholdInvite(cloud: CloudSync, invite: IncomingInvite): CloudResult<Unit> {
    return cloud.declineInvite(invite.id)
}
