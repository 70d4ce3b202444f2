/*
 * Revokes a pending household invite by id; a null cloud throws NullPointerException at the !!.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync

internal suspend fun revokeHouseholdInvite(cloud: CloudSync?, id: String): CloudResult<Unit> = cloud!!.revokeInvite(id)
