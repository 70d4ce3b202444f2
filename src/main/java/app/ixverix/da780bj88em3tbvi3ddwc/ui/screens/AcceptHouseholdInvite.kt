/*
 * Accepts an incoming household invite by its id, returning the cloud's result for the caller to
 * handle.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.IncomingInvite

internal suspend fun acceptHouseholdInvite(cloud: CloudSync, invite: IncomingInvite): CloudResult<Unit> = cloud.acceptInvite(invite.id)
