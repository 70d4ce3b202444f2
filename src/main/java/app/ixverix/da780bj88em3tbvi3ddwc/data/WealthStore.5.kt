/*
 * WealthStore is a view model that connects the screens to backups, account deletion, the app lock
 * and plan limits. A backup is written, or opened and previewed, with a password on the IO
 * dispatcher. A previewed backup is then merged into the current data, and any missing document
 * files are written back. Lock and PIN changes go through AppLockManager and are logged as
 * security events only when they take effect. Plan checks come from the cloud entitlement checked
 * against the current time, and that result lifts or enforces the free caps.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.B64
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupConflict
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupError
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupException
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupFormat
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupHeader
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupPayload
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.RestorePreview
import app.ixverix.da780bj88em3tbvi3ddwc.security.AppLockManager
import app.ixverix.da780bj88em3tbvi3ddwc.security.LockTimeout
import app.ixverix.da780bj88em3tbvi3ddwc.security.PinHasher
import app.ixverix.da780bj88em3tbvi3ddwc.security.PinResult
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecureDelete
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WealthStore(
    app: Application,
    private val auth: AuthManager,
    private val lock: AppLockManager,
    val billing: BillingGateway,
) : AndroidViewModel(app) {

    // ── The cloud ──

    private var cloud: CloudSync? = null

    // The signed-in account, or "signed-out".
    internal var accountID: String = "signed-out"

    // ── Backup ──

    suspend fun writeBackup(uri: Uri, password: String): String? {
        // Both data and accountID are read once here, so the IO block writes one consistent
        // snapshot even if either changes during the write.
        val current = data
        val id = accountID
        // The account id must not be the signed-out placeholder. The result is a message for the
        // user, and null means the backup was written.
        if (id == "signed-out") return "Sign in first."
        val port = PortFor(id)
        val context = getApplication<Application>()

        // Anything thrown while writing, by the format or by the file access, is caught here and
        // turned into one of the two messages below.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                BackupFormat.write(json, context, uri, id, password, current, port)
            }
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            // Only a BackupException carrying TOO_LARGE gets the size message. Any other failure,
            // typed or not, gets the generic one.
            val kind = (error as? BackupException)?.error
            return if (kind == BackupError.TOO_LARGE) {
                "Your documents are over 150 MB, too large for one backup file."
            } else {
                "The backup couldn't be written. Try another location."
            }
        }
        // Logged only after a successful write, never on failure.
        logEvent(SecurityEventKind.BACKUP_CREATED)
        return null
    }

    // What a backup holds, ready to merge into the account.
    class OpenedBackup(
        val header: BackupHeader,
        val payload: BackupPayload,
        val preview: RestorePreview,
    )

    /**
     * Nothing is merged here. The caller passes the result to backupConflicts and applyRestore.
     */
    suspend fun openBackup(uri: Uri, password: String): Result<OpenedBackup> {
        val id = accountID
        val context = getApplication<Application>()
        val current = data
        val port = PortFor(id)

        return runCatching {
            withContext(Dispatchers.IO) {
                // getOrThrow turns a failed prepare into a throw, so that failure and any other
                // exception both end up in the returned Result.
                val opened = BackupFormat.prepare(json, context, uri, id, password, current, port).getOrThrow()
                OpenedBackup(opened.header, opened.payload, opened.preview)
            }
        }
    }

    // Merge a backup in. useBackupFor is the set of ids whose backup copy
    // should win (from the conflict picker); the rest keep the account copy.
    fun applyRestore(opened: OpenedBackup, useBackupFor: Set<String>): Int {
        val id = accountID
        val current = data
        val household = cloudStatus.household
        // merge returns the merged data and the ids of documents to restore. The household id is
        // null when the cloud status has no household.
        val (merged, restoredFiles) = BackupFormat.merge(
            json,
            opened.payload,
            current,
            useBackupFor,
            household?.id,
        )

        val port = PortFor(id)
        for (docId in restoredFiles) {
            // A document already on the device is left untouched, so the local file wins over the
            // backup copy.
            if (port.hasFile(docId)) continue
            // Files are matched by name against the document id. A failed write is ignored for
            // that file alone, and the rest are still written.
            opened.payload.files.firstOrNull { it.name == docId }?.let { document ->
                runCatching { port.writeFile(docId, B64.dec(document.b64)) }
            }
        }

        // The count is the previewed new records plus the conflicts picked for the backup copy.
        // For example, 5 new records and 2 picked conflicts give 7.
        val restored = opened.preview.newRecords + useBackupFor.size
        commit(merged, "Backup restored", "$restored records", billsChanged = true)
        logEvent(SecurityEventKind.BACKUP_RESTORED)
        return restored
    }

    // Conflicts from the opened backup, for the conflict-resolution sheet.
    fun backupConflicts(opened: OpenedBackup): List<BackupConflict> =
        opened.preview.conflicts

    // Full account deletion: the server first, then the local files. Only on success.
    suspend fun deleteAccount(password: String): AuthResult {
        // The id is taken before deletion, so the per-account sync and cloud-key files of this
        // account are the ones wiped.
        val id = accountID

        // If the server deletion fails, no local file is touched and the failure is returned as
        // is.
        val result = auth.deleteAccount(password)

        if (result is AuthResult.Ok) {
            // Cloud sync is stopped before its files are removed.
            stopCloud()
            SecureDelete.tree(vaultDir)
            SecureDelete.file(encFile)
            SecureDelete.file(plainFile)
            SecureDelete.file(syncFileFor(id))
            SecureDelete.file(cloudKeyFileFor(id))
            logEvent(SecurityEventKind.ACCOUNT_DELETED, target = id)
            syncAccount()
        }

        return result
    }

    // ── App lock ──

    fun setSystemLock(on: Boolean) {
        // The enabled flag is read before the update so logLockChange can tell whether it changed.
        val was = lock.config.enabled
        lock.update { it.copy(enabled = on) }
        logLockChange(was)
    }

    // Set (or replace) the PIN — only the hasher's record of it is kept.
    // Also clears the failed-attempt state.
    fun setPin(pin: String): Boolean {
        if (!PinHasher.validPin(pin)) return false
        val was = lock.config.enabled
        val record = PinHasher.create(pin, PinHasher.preferredAlgorithm(Build.VERSION.SDK_INT))
        // The positional copy keeps enabled and the timeout, stores the new record, and resets the
        // last three fields to 0, 0L and false.
        lock.update { it.copy(it.enabled, record, it.timeout, 0, 0L, false) }
        logEvent(SecurityEventKind.PIN_SET)
        logLockChange(was)
        return true
    }

    fun removePin() {
        val was = lock.config.enabled
        // Same reset as in setPin, with no record stored.
        lock.update { it.copy(it.enabled, null, it.timeout, 0, 0L, false) }
        logEvent(SecurityEventKind.PIN_REMOVED)
        logLockChange(was)
    }

    fun turnOffLock() {
        // Turns the lock off and forgets the stored PIN, keeping only the timeout.
        lock.update { it.copy(false, null, it.timeout, 0, 0L, false) }
        // LOCK_OFF is logged every time, even if the lock was already off, unlike the transition
        // check in logLockChange.
        logEvent(SecurityEventKind.LOCK_OFF)
    }

    fun setLockTimeout(t: LockTimeout) {
        // An unchanged timeout returns early, so no duplicate event is logged.
        if (t == lock.config.timeout) return
        lock.update { it.copy(timeout = t) }
        logEvent(SecurityEventKind.LOCK_TIMEOUT, detail = t.label)
    }

    /**
     * Only a real change between off and on is logged. No change logs nothing.
     */
    private fun logLockChange(was: Boolean) {
        val now = lock.config.enabled
        if (!was && now) logEvent(SecurityEventKind.LOCK_ON)
        if (was && !now) logEvent(SecurityEventKind.LOCK_OFF)
    }

    // Unlock with the PIN. Returns the outcome, and logs when this attempt
    // disabled the PIN.
    fun unlockWithPin(pin: String): PinResult {
        val disabledBefore = lock.config.pinDisabled
        val result = lock.tryPin(pin)
        // PIN_DISABLED is logged only for the attempt that changed pinDisabled from false to true,
        // not for later attempts while it stays disabled.
        if (!disabledBefore && lock.config.pinDisabled) {
            logEvent(SecurityEventKind.PIN_DISABLED)
        }
        return result
    }

    // Unlock via the account password.
    suspend fun unlockWithPassword(password: String): AuthResult {
        return auth.reauthenticateWithPassword(password).also { result ->
            if (result is AuthResult.Ok) {
                // The lock is released only when the password check returns Ok.
                lock.unlockedWithPassword()
                logEvent(SecurityEventKind.UNLOCKED_WITH_PASSWORD)
            }
        }
    }

    // ── Subscription ──

    // What the account holds, as the cloud status reports it.
    val entitlement: ServerEntitlement get() = cloudStatus.entitlement

    // What to show in the app — what the account holds, after the grace window.
    val plan: WealthPlan get() = EntitlementRules.effectivePlan(entitlement, DateUtil.now())

    /**
     * The test flag counts only when the shown plan is paid.
     */
    val planIsTest: Boolean get() = plan.isPaid && entitlement.isTest

    /**
     * Compose state, so screens reading it redraw when it changes.
     */
    var plansRequested: Boolean by mutableStateOf(false)

    // How many bills, goals or holdings count against the plan's caps.
    fun count(limit: PlanLimit): Int = when (limit) {
        // Only active or paused bills count toward the cap. Bills in any other status are not
        // counted.
        PlanLimit.BILLS -> data.bills.count { it.status == BillStatus.ACTIVE || it.status == BillStatus.PAUSED }
        PlanLimit.GOALS -> data.goals.size
        PlanLimit.HOLDINGS -> data.holdings.size
    }

    // An active paid plan lifts the caps.
    val paidActive: Boolean get() = EntitlementRules.unlocksPremium(entitlement, DateUtil.now())

    /**
     * With freeMax 3 and 3 items counted, this is false unless a paid plan is active.
     */
    fun canAdd(limit: PlanLimit): Boolean = paidActive || count(limit) < limit.freeMax

}
