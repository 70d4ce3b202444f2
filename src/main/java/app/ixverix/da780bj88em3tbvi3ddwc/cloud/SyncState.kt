/*
 * Holds a device's sync bookkeeping as one immutable serializable value, including the cursor and
 * its scope, per-record base snapshots, queued local mutations, conflicts, and cached server
 * details. recordIdFor maps a local id to a server record id, and a pending queued mutation takes
 * precedence over the base snapshot.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ServerEntitlement
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so fields missing from encoded input decode to a disabled state with
 * cursor 0 and empty collections. If several base entries share a kind and local id, recordIdFor
 * returns the first one in the map's iteration order.
 */
@Serializable
data class SyncState(
    val enabled: Boolean = false,
    val cursor: Long = 0,
    /** Scope the cursor belongs to. */
    val cursorScope: String = "",
    /** Last-synced snapshot per record id. */
    val base: Map<String, BaseEntry> = emptyMap(),
    /** Pending local mutations. */
    val queue: List<QueueEntry> = emptyList(),
    /** Sync conflicts awaiting resolution. */
    val conflicts: List<SyncConflict> = emptyList(),
    /** Local ids that are never synced. */
    val localOnly: Set<String> = emptySet(),
    val lastSyncAt: Long? = null,
    /** Last sync error, if any. */
    val lastError: String? = null,
    val household: HouseholdInfo? = null,
    /** Cached server entitlement. */
    val entitlement: ServerEntitlement = ServerEntitlement.FREE,
    val blobs: Map<String, String> = emptyMap(),
    /** Incoming invites. */
    val incoming: List<IncomingInvite> = emptyList(),
) {
    /** The record id for a local id: the newest matching queue entry's record id
     *  if it has one, otherwise the key of the matching base snapshot. */
    fun recordIdFor(kind: String, localId: String): String? =
        queue.lastOrNull { it.kind == kind && it.localId == localId }?.recordId
            ?: base.entries.firstOrNull { it.value.kind == kind && it.value.localId == localId }?.key
}
