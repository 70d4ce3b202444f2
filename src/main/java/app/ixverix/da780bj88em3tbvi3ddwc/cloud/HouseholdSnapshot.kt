/*
 * Bundles remote household state in one immutable value, in which the household may be null while
 * entitlement and the lists remain present.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ServerEntitlement

data class HouseholdSnapshot(
    val entitlement: ServerEntitlement,
    val household: RemoteHousehold?,
    val members: List<RemoteMember>,
    val profiles: List<RemoteProfile>,
    val keys: List<RemoteHouseholdKey>,
    val invites: List<RemoteInvite>,
    val incoming: List<IncomingInvite>,
)
