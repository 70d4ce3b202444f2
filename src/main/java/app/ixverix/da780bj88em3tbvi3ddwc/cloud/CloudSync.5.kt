/*
 * Hands the current household key to members, turns local changes into queued sync state, and maps
 * decrypted remote records back onto the local data. distributeKeys reads a cloud snapshot, wraps
 * one key per member with that member's public key, and writes the wrapped keys before refreshing
 * the household. enqueueNow diffs the whole local store against the sync state under the mutex and
 * persists only a changed state. decrypt, baseOf, shareOf and applyRemote turn a remote record
 * into a payload, a base entry and sharing metadata, and then into updated WealthData.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData
import app.ixverix.da780bj88em3tbvi3ddwc.security.CryptoException
import java.security.PublicKey
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file holds one part of the CloudSync class: the routines that hand household keys
// to members, queue a sync pass, and decrypt and map remote records.
// Members used here but declared in other parts of the class:
//   val enabled: Boolean
//   private fun persist()
//   private fun keyFor(ref: String, hh: String?): ByteArray?
//   private suspend fun refreshHousehold(): Boolean
// The sync state is initialised in another part of the class.
class CloudSync(
    private val accountId: String,
    private val userId: String,
    private val cloud: CloudRepository,
    private val local: LocalPort,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val clock: () -> Long,
    private val newId: () -> String,
    private val codec: RecordCodec,
) {
    /**
     * Supplies the current user's own public key when wrapping. While it is null, the user gets no
     * copy, so a fresh version is never written.
     */
    private var userKeys: UserKeys? = null
    private val mutex = Mutex()
    private var state: SyncState
    /**
     * Keyed as "householdId:version". A missing entry stops distributeKeys from granting an
     * existing version to new members.
     */
    private val hhKeys = HashMap<String, ByteArray>()

    // ── Household keys ──────────────────────────────────────────────────────

    /** Wraps the current household key for every member that has no copy of it yet. */
    private suspend fun distributeKeys() {
        val info = state.household ?: return
        if (!info.canManage) return

        // Any non-Ok result, or a snapshot without a household, ends the pass silently.
        val snapshot = (cloud.householdSnapshot(userId) as? CloudResult.Ok)?.value ?: return
        val household = snapshot.household ?: return
        val version = household.keyVersion
        // Empty rows mean nobody holds the current keyVersion yet, which is the case that mints a
        // new key.
        val rows = snapshot.keys.filter { it.version == version }
        val cacheKey = "${household.id}:$version"

        // New version with no key yet → mint it for all members; else re-use this
        // version's cached key for the members that are still missing it.
        val key: ByteArray
        val toWrap: List<RemoteMember>
        if (rows.isEmpty()) {
            key = SyncCrypto.newHouseholdKey()
            toWrap = snapshot.members
        } else {
            key = hhKeys[cacheKey] ?: return // can't re-grant without the cached key
            // For example, with members A, B and C and rows for A and B, only C gets the key.
            toWrap = snapshot.members.filter { member -> rows.none { it.userId == member.userId } }
        }

        // Members whose profile key is absent or fails to parse are skipped. The current user's
        // key comes from userKeys, not from a profile.
        val wrapped = toWrap.mapNotNull { member ->
            val pk: PublicKey? = if (member.userId != userId) {
                snapshot.profiles.find { p -> p.id == member.userId }?.publicKey?.let { p ->
                    runCatching { SyncCrypto.publicKeyOf(p) }.getOrNull()
                }
            } else {
                userKeys?.publicKey
            }
            if (pk == null) null else {
                member.userId to SyncCrypto.wrapForMember(key, pk)
            }
        }
        if (wrapped.isEmpty()) return
        // Never persist a fresh version that we could not read ourselves.
        if (rows.isEmpty() && wrapped.none { (uid, _) -> uid == userId }) return

        val result = cloud.putHouseholdKeys(version, wrapped)
        if (result !is CloudResult.Ok) return
        // Runs only after a successful write, so the household state reloads to show the new key
        // rows.
        refreshHousehold()
    }

    // ── Diff + enqueue ──────────────────────────────────────────────────────

    private suspend fun enqueue() {
        val data = local.read()
        val household = state.household
        // clock() is read once here, so one diff pass uses one timestamp.
        val ctx = DiffContext(
            accountId,
            userId,
            household?.id,
            household?.role,
            household?.keyVersion,
            clock(),
            newId,
        )
        // explode turns the whole WealthData into records, and the diff runs on the io dispatcher.
        val next = withContext(io) {
            SyncEngine.diff(state, codec.explode(data), ctx)
        }
        // A no-op pass leaves state and storage untouched. This relies on SyncState equality.
        if (next != state) {
            state = next
            persist()
        }
    }

    /** Diff the local store and queue any changes. */
    suspend fun enqueueNow() {
        if (!enabled) return
        // Holding the mutex keeps this read-modify-write of state from interleaving with other
        // holders of the same lock.
        mutex.withLock {
            enqueue()
        }
    }

    // ── Record → domain mapping ─────────────────────────────────────────────

    private fun decrypt(r: RemoteRecord): Pair<String, String>? {
        // A missing key and a CryptoException both yield null, so the caller cannot tell them
        // apart.
        val k = keyFor(r.keyRef, r.householdId) ?: return null
        val payload = try {
            SyncCrypto.decryptRecord(k, r.id, r.kind, r.keyRef, r.ciphertext)
        } catch (_: CryptoException) {
            return null
        }
        return codec.unpayload(r.kind, payload)
    }

    /**
     * Sorting makes the same set of sharers compare equal whatever order the server sends. Joint
     * records carry no list.
     */
    private fun baseOf(r: RemoteRecord, localId: String, content: String) = BaseEntry(
        r.kind,
        localId,
        r.version,
        content,
        r.scope,
        r.householdId,
        if (r.scope == "joint") emptyList() else r.sharedWith.sorted(),
        r.ownerId,
        r.updatedBy,
        r.updatedAt,
        r.deleted,
        r.deletedAt,
        r.keyRef,
    )

    private fun shareOf(r: RemoteRecord): ShareInfo? {
        // Without a householdId there is no ShareInfo, so applyRemote drops any existing sharing
        // entry for a shareable kind.
        val hhId = r.householdId ?: return null
        return ShareInfo(
            r.scope,
            hhId,
            if (r.scope == "joint") emptyList() else r.sharedWith.sorted(),
        )
    }

    private fun applyRemote(
        data: WealthData,
        kind: String,
        localId: String,
        content: String?,
        deleted: Boolean,
        share: ShareInfo?,
    ): WealthData? {
        // Deletion ignores both content and share.
        if (deleted) return codec.remove(data, kind, localId)
        val payload = content ?: return null
        // If put fails, the function returns null rather than data with only part of the update.
        val updated = codec.put(data, kind, payload) ?: return null
        val key = ShareInfo.key(kind, localId)
        // Only shareable kinds carry sharing metadata.
        if (kind in Kinds.shareable) {
            if (share != null) {
                return updated.copy(sharing = updated.sharing + (key to share))
            }
            // Clears a stale entry once the record is no longer shared. Kinds that are not
            // shareable leave the sharing map untouched.
            if (updated.sharing.containsKey(key)) {
                return updated.copy(sharing = updated.sharing - key)
            }
        }
        return updated
    }
}
