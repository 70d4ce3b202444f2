/*
 * Funnels invitation and membership calls to a CloudRepository through one shared Mutex, so each
 * call waits until the previous one returns.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudSync(
    private val cloud: CloudRepository,
) {
    /**
     * Kotlin's Mutex is not reentrant, so a nested call into these methods while the lock is held
     * would suspend forever.
     */
    private val mutex = Mutex()

    // Each change below runs under the mutex and is then passed through afterChange.

    // ---- Invitations ---------------------------------------------------------

    suspend fun acceptInvite(id: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.acceptInvite(id))
    }

    suspend fun declineInvite(id: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.declineInvite(id))
    }

    // ---- Membership ----------------------------------------------------------

    suspend fun changeRole(user: String, role: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.changeRole(user, role))
    }

    /**
     * Shares its lock with changeRole, so through this instance a transfer never overlaps a role
     * change.
     */
    suspend fun transferOwnership(user: String): CloudResult<Unit> = mutex.withLock {
        afterChange(cloud.transferOwnership(user))
    }

}
