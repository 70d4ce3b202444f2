/*
 * Keeps a user's sync keys and background sync runs in step. Key setup and password changes wrap
 * the unlocked in-memory keys on the io dispatcher and upload them. requestSync debounces sync
 * runs. One mutex serializes key uploads and sync runs so they never overlap, while the syncing
 * and rerun flags let a request made during a run queue one more pass instead of starting a second
 * job.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Members used here and declared elsewhere in the class:
//   val enabled: Boolean
//   suspend fun sync()
class CloudSync(
    private val cloud: CloudRepository,
    private val userId: String,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val passwordIterations: Int,
) {

    private val mutex = Mutex()
    private var syncing = false
    private var rerun = false
    /**
     * Null until keys are unlocked; both key methods return early while it is null.
     */
    private var userKeys: UserKeys? = null

    /**
     * The latest launched sync job, kept so a newer request can cancel it while it is still
     * waiting.
     */
    private var job: Job? = null

    /**
     * Wraps the unlocked keys under [password] and a freshly generated recovery code and
     * uploads them. Returns [SetupResult.NeedsUnlock] when no keys are unlocked, the cloud
     * error when the upload fails, and the new recovery code otherwise.
     */
    suspend fun newRecoveryCode(password: String): SetupResult = mutex.withLock {
        val keys = userKeys ?: return SetupResult.NeedsUnlock
        val code = SyncCrypto.newRecoveryCode()
        val wrapped = withContext(io) {
            SyncCrypto.wrap(userId, keys, password, code, passwordIterations)
        }
        when (val set = cloud.updateUserKeys(userId, wrapped)) {
            is CloudResult.Fail           -> SetupResult.Failed(set.error, set.code)
            is CloudResult.Ok             -> SetupResult.Created(code)
        }
    }

    /**
     * Re-wraps the unlocked keys for the new [password], starting from the wrapped keys stored
     * in the cloud, and uploads the result. Does nothing when no keys are unlocked or the cloud
     * keys can't be fetched; the result of the upload is ignored.
     */
    suspend fun onPasswordChanged(password: String): Unit = mutex.withLock {
        val keys = userKeys ?: return
        val current = when (val cur = cloud.getUserKeys()) {
            is CloudResult.Ok -> cur.value
            is CloudResult.Fail -> null
        }
        if (current == null) return
        val rewrapped = withContext(io) {
            SyncCrypto.rewrapPassword(userId, keys, current, password, passwordIterations)
        }
        cloud.updateUserKeys(userId, rewrapped)
        // The withLock block's value becomes the function result, so the CloudResult from the
        // upload is replaced by Unit.
        Unit
    }

    /**
     * Schedules a sync after [delayMs], replacing any pending one. While a sync is running,
     * only marks that another run is wanted.
     */
    fun requestSync(delayMs: Long = 1500) {
        if (!enabled) return
        if (syncing) {
            rerun = true
            return
        }
        // A job that has started syncing sets syncing first and returns above, so this cancel only
        // reaches a job still in its delay or waiting for the mutex.
        job?.cancel()
        job = scope.launch {
            delay(delayMs)
            mutex.withLock {
                syncing = true
                var again = true
                try {
                    while (again) {
                        try {
                            sync()
                        } catch (e: Exception) {
                            // Background failures are not reported from here.
                        }
                        // If requestSync ran during sync() and set rerun, the loop makes exactly
                        // one more pass, however many requests arrived.
                        again = rerun
                        rerun = false
                    }
                } finally {
                    // Runs even if the loop exits abnormally, so later requests schedule normally.
                    syncing = false
                    rerun = false
                }
            }
        }
    }

}
