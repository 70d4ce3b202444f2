/*
 * Invites an email address to the household with the given role; the cloud must be non-null, or
 * the !! throws.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync

internal suspend fun inviteToHousehold(cloud: CloudSync?, email: String, role: String): CloudResult<Unit> = cloud!!.invite(email, role)
