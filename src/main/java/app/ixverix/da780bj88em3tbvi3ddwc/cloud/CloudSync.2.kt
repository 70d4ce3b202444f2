/*
 * Sets up or unlocks a per-user key bundle kept on the cloud server, and holds the opened keys in
 * memory. All three public entry points run under one mutex, so serverHasKeys, userKeys and state
 * are changed by only one call at a time. Each call first fetches the server bundle. enable
 * creates a bundle only when none exists, while unlockWith opens the existing one with a
 * caller-supplied function. Key work runs on the io dispatcher, and server failures other than a
 * create conflict return before any field changes.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.security.CryptoException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CloudSync(
    private val userId: String,
    private val cloud: CloudRepository,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val passwordIterations: Int,
) {
    /**
     * Makes the bundle fetch, any upload and the field updates one uninterrupted step per call.
     */
    private val mutex = Mutex()
    /**
     * Stays null until a call finds or creates a bundle, and is only ever set to true here.
     */
    private var serverHasKeys: Boolean? = null
    private var userKeys: UserKeys? = null
    private var state: SyncState

    /**
     * Creates the user's key bundle on the server, or reports that one already exists.
     *
     * @param password the account password the new keys are wrapped with.
     */
    suspend fun enable(password: String, displayName: String): SetupResult = mutex.withLock {
        val existing = cloud.getUserKeys()
        if (existing is CloudResult.Fail) return@withLock SetupResult.Failed(existing.error, existing.code)

        // Past the Fail check, existing must be Ok. A non-null value means a bundle exists, so it
        // is never overwritten and the caller must unlock instead.
        if ((existing as CloudResult.Ok).value != null) {
            serverHasKeys = true
            publish()
            return@withLock SetupResult.NeedsUnlock
        }

        // The second element pairs the wrapped bundle with the recovery code, so it is split again
        // below.
        val (keys, wrappedAndCode) = withContext(io) {
            SyncCrypto.createUserKeys(userId, password, passwordIterations)
        }
        val (wrapped, recoveryCode) = wrappedAndCode

        // A conflict means a bundle already exists on the server; treat that like finding one.
        when (val created = cloud.createUserKeys(userId, wrapped, displayName)) {
            is CloudResult.Fail -> {
                if (created.error == CloudError.CONFLICT) {
                    serverHasKeys = true
                    publish()
                    return@withLock SetupResult.NeedsUnlock
                }
                return@withLock SetupResult.Failed(created.error, created.code)
            }

            is CloudResult.Ok -> {
                // Keys are cached only after the server accepts the bundle, so a failed upload
                // leaves userKeys untouched.
                userKeys = keys
                serverHasKeys = true
                saveKeyCache()
                state = state.copy(enabled = true, lastError = null)
                persist()
                // The recovery code is only returned, never stored in this class.
                return@withLock SetupResult.Created(recoveryCode)
            }
        }
    }

    /**
     * Unlocks the existing server-side key bundle with the account password.
     */
    suspend fun unlock(password: String, displayName: String): SetupResult =
        unlockWith(displayName) { wrapped -> SyncCrypto.unwrapWithPassword(userId, wrapped, password) to null }

    /**
     * Unlocks the key bundle with the recovery code and re-wraps it with the given password.
     */
    suspend fun unlockWithRecovery(code: String, password: String, displayName: String): SetupResult =
        unlockWith(displayName) { wrapped ->
            val keys = SyncCrypto.unwrapWithRecovery(userId, wrapped, code)
            // Re-wrap with the given password.
            val rewrapped = SyncCrypto.rewrapPassword(userId, keys, wrapped, password, passwordIterations)
            keys to rewrapped
        }

    /**
     * open yields the keys plus an optional bundle to upload: null for the password path, and the
     * re-wrapped bundle for recovery.
     */
    private suspend fun unlockWith(
        displayName: String,
        open: (WrappedUserKeys) -> Pair<UserKeys, WrappedUserKeys?>
    ): SetupResult = mutex.withLock {
        // An Ok response with no bundle becomes NOT_FOUND, since there is nothing to open.
        val bundle = when (val result = cloud.getUserKeys()) {
            is CloudResult.Fail -> return@withLock SetupResult.Failed(result.error, result.code)
            is CloudResult.Ok -> result.value
                ?: return@withLock SetupResult.Failed(CloudError.NOT_FOUND)
        }

        val (keys, rewrapped) = try {
            // Unwrapping runs on the io dispatcher.
            withContext(io) { open(bundle) }
        } catch (_: CryptoException) {
            // The bundle could not be opened with the given secret; nothing was changed.
            return@withLock SetupResult.WrongSecret
        }

        // The upload happens before caching, so if it fails, the result is Failed and no keys are
        // kept.
        if (rewrapped != null) {
            when (val fail = cloud.updateUserKeys(userId, rewrapped)) {
                is CloudResult.Fail -> return@withLock SetupResult.Failed(fail.error, fail.code)
                is CloudResult.Ok -> Unit
            }
        }
        userKeys = keys
        serverHasKeys = true
        saveKeyCache()

        // The result of this call is ignored, and a blank name skips it.
        if (displayName.isNotBlank()) cloud.updateDisplayName(userId, displayName)

        state = state.copy(enabled = true, lastError = null)
        persist()
        SetupResult.Unlocked
    }
}
