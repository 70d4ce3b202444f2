/*
 * Leaves the current household through the cloud; a null cloud throws NullPointerException at the
 * !! instead of returning a result.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync

internal suspend fun leaveHouseholdAction(cloud: CloudSync?): CloudResult<Unit> {
    return cloud!!.leaveHousehold()
}
