/*
 * Runs household actions against the cloud one at a time under a mutex, keeping account keys and a
 * cache of household keys. Creating a household needs account keys already set, and invites and
 * revocations share afterChange.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudSync(
    private val cloud: CloudRepository,
) {
    /**
     * Every public call holds this lock for its whole run, so key state never changes
     * mid-operation.
     */
    private val mutex = Mutex()

    /** Account-level keys. */
    private var userKeys: UserKeys? = null

    /** Per-household keys, keyed by "householdId:version". */
    private val hhKeys = HashMap<String, ByteArray>()

    suspend fun createHousehold(name: String): CloudResult<Unit> = mutex.withLock {
        // Without account keys it fails with AUTH before any key is made or any server call.
        val keys = userKeys ?: return@withLock CloudResult.Fail(
            CloudError.AUTH, "sync_not_set_up",
        )
        val key = SyncCrypto.newHouseholdKey()
        val wrapped = SyncCrypto.wrapForMember(key, keys.publicKey)
        when (val r = cloud.createHousehold(name.trim(), wrapped)) {
            is CloudResult.Fail -> r
            is CloudResult.Ok -> {
                // r.value is the new household id, so household "abc" caches its key under
                // "abc:1".
                hhKeys["${r.value}:1"] = key
                saveKeyCache()
                refreshHousehold()
                CloudResult.Ok(Unit)
            }
        }
    }

    /**
     * A failure passes through unchanged; on success refreshHousehold runs before distributeKeys.
     */
    private suspend fun afterChange(r: CloudResult<*>): CloudResult<Unit> {
        when (r) {
            is CloudResult.Fail -> return r
            is CloudResult.Ok -> {
                refreshHousehold()
                distributeKeys()
                return CloudResult.Ok(Unit)
            }
        }
    }

    suspend fun invite(email: String, role: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.inviteMember(email, role))
    }

    suspend fun revokeInvite(id: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.revokeInvite(id))
    }

}
