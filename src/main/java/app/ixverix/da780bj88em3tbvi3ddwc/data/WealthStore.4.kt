/*
 * Manages a per-account cloud sync session inside the app's ViewModel, along with
 * household-sharing edits and document downloads that rely on it. startCloud builds a CloudSync
 * over a FileSyncStore of account-specific files and codecs, and runs it in a child coroutine
 * scope. stopCloud tears that session down and resets the status. The setup calls all return
 * NOT_CONFIGURED when no session exists. On success they log a security event, and all except
 * replaceRecoveryCode request a sync. A password change stored in pendingRewrap is applied by the
 * next startCloud for the same account.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudError
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudRepository
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudStatus
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.RecordCodec
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SetupResult
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WealthStore(application: Application) : AndroidViewModel(application) {

    private val app: Application = application
    /**
     * The value "signed-out" keeps startCloud from creating a session.
     */
    internal var accountID: String
    private val auth: AuthManager
    internal var dataFile: DataFileStore? = null

    // Password change waiting to be applied to cloud sync: account id to new password.
    private var pendingRewrap: Pair<String, String>? = null

    // Cloud sync, built per signed-in account.
    private val cloudRepo: CloudRepository
    /**
     * Set and cleared together with cloudScope, so a non-null cloud always has a live scope.
     */
    private var cloud: CloudSync? = null
    private var cloudScope: CoroutineScope? = null

    // Starts cloud sync for the signed-in account, stopping any previous session first.
    private fun startCloud() {
        stopCloud()
        val id = accountID
        // stopCloud has already run, so an early return leaves no session and a default status.
        if (id == "signed-out" || saveBlocked || dataFile == null) return
        // The SupervisorJob is parented to viewModelScope's Job. Clearing the ViewModel cancels
        // cloud work, while cancelling this scope or a failing child leaves the ViewModel's other
        // coroutines running.
        val scope = CoroutineScope(viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]))
        // Any exception while building the store or CloudSync becomes null instead of propagating.
        val cs = runCatching {
            val store = FileSyncStore(
                syncFileFor(id), cloudKeyFileFor(id),
                codecFor(id, "sync"), codecFor(id, "cloudkeys"), json
            )
            CloudSync(
                accountId = id,
                deviceId = id,
                repository = cloudRepo,
                local = PortFor(id),
                store = store,
                json = json,
                scope = scope
            )
        }.getOrNull()
        // The scope was never used, so it is cancelled here rather than left open.
        if (cs == null) { scope.cancel(); return }
        cloudScope = scope
        cloud = cs
        scope.launch { cs.start(this@WealthStore) }
        scope.launch {
            // Apply a pending password change for this account before checking the server.
            val pending = pendingRewrap
            // Matching the account id means a password change recorded for another account is
            // never applied here. Clearing the field before the call means it is applied at most
            // once.
            if (pending != null && pending.first == id) {
                pendingRewrap = null
                cs.onPasswordChanged(pending.second)
            }
            cs.checkServer()
            cs.requestSync(0L)
        }
    }

    private fun stopCloud() {
        cloud?.close()
        cloudScope?.cancel()
        cloud = null
        cloudScope = null
        // Publishes a fresh default CloudStatus so the UI no longer shows the old session's state.
        setCloudStatus(CloudStatus())
    }

    // Name passed to cloud setup: the settings name, else the account's full name, at most 60 chars.
    private fun displayName(): String =
        data.settings.userName.ifBlank { auth.currentAccount?.fullName.orEmpty() }.trim().take(60)

    /** First-time enable of cloud sync. */
    suspend fun turnOnSync(password: String?): SetupResult {
        val cs = cloud ?: return SetupResult.Failed(CloudError.NOT_CONFIGURED)
        // Re-verify the account password before enabling.
        if (auth.reauthenticateWithPassword(password) is AuthResult.Failed) return SetupResult.WrongSecret
        val r = cs.enable(password, displayName())
        // Only Created logs SYNC_ON and triggers a sync. Any other result is returned unchanged.
        if (r is SetupResult.Created) {
            logEvent(SecurityEventKind.SYNC_ON)
            cs.requestSync(0L)
        }
        return r
    }

    /** Turn on cloud sync for an existing account. */
    suspend fun unlockSync(password: String?): SetupResult {
        val cs = cloud ?: return SetupResult.Failed(CloudError.NOT_CONFIGURED)
        val r = cs.unlock(password, displayName())
        if (r is SetupResult.Unlocked) {
            logEvent(SecurityEventKind.SYNC_UNLOCKED)
            cs.requestSync(0L)
        }
        return r
    }

    /** Turn on sync using the recovery code, after re-checking the account password. */
    suspend fun unlockSyncWithRecovery(code: String?, password: String?): SetupResult {
        val cs = cloud ?: return SetupResult.Failed(CloudError.NOT_CONFIGURED)
        // Unlike turnOnSync, a failed password here reports Failed(AUTH, "password") rather than
        // WrongSecret.
        if (auth.reauthenticateWithPassword(password) is AuthResult.Failed) {
            return SetupResult.Failed(CloudError.AUTH, "password")
        }
        val r = cs.unlockWithRecovery(code, password, displayName())
        if (r is SetupResult.Unlocked) {
            logEvent(SecurityEventKind.SYNC_UNLOCKED, "Recovery code")
            cs.requestSync(0L)
        }
        return r
    }

    /** Generate a fresh recovery code after re-checking the account password. */
    suspend fun replaceRecoveryCode(password: String?): SetupResult {
        val cs = cloud ?: return SetupResult.Failed(CloudError.NOT_CONFIGURED)
        if (auth.reauthenticateWithPassword(password) is AuthResult.Failed) return SetupResult.WrongSecret
        val r = cs.newRecoveryCode(password)
        // No sync is requested after replacing the code, only the event is logged.
        if (r is SetupResult.Created) logEvent(SecurityEventKind.RECOVERY_CODE_REPLACED)
        return r
    }

    fun syncNow() {
        val cs = cloud ?: return
        // Launched in cloudScope, so the request is dropped if the session is stopped.
        cloudScope?.launch { cs.requestSync(0L) }
    }

    fun setSharing(kind: String, localId: String, share: ShareInfo?, title: String) {
        val key = ShareInfo.key(kind, localId)
        // An unchanged share returns early, so no commit or history entry is made.
        if (data.sharing[key] == share) return
        // Null removes the key. Otherwise the entry is added or replaced.
        val sharing = if (share == null) data.sharing - key else data.sharing + (key to share)
        commit(
            data.copy(sharing = sharing),
            if (share == null) "Made personal" else "Shared with household",
            title,
        )
    }

    fun shareOf(kind: String, localId: String): ShareInfo? =
        RecordCodec.effectiveShare(data, kind, localId)

    /** Download a synced document's file from the cloud, then continue with [then]. */
    fun fetchDocumentThen(doc: VaultDocument, then: () -> Unit) {
        val cs = cloud
        // Without a session the user gets an info toast, and then is never called.
        if (cs == null) { showToast("This file isn't on this phone.", ToastKind.INFO); return }
        val scope = cloudScope ?: return
        showToast("Downloading securely…", ToastKind.INFO)
        // Then is handed to fetchDocument, which decides when to invoke it.
        scope.launch { cs.fetchDocument(doc, then) }
    }

    /**
     * False when there is no session as well as when sync is not enabled.
     */
    val canFetchFromCloud: Boolean get() = cloud?.enabled == true

    /**
     * Falls back to "1" when the lookup throws or the version name is null.
     */
    internal val appVersion: String
        get() = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "1"
}
