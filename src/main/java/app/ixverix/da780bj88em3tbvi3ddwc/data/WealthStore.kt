/*
 * A view model that holds one account's wealth data, its files, its security log and its cloud and
 * notification clients, with Compose state that the UI reads. File paths are rebuilt on every
 * access from the current account id: plain names use a filtered id, and sealed names use
 * Sealed.tag of the id. Construction runs a fixed order of steps: hook the auth callbacks, clean
 * opened copies, bind the lock, load the data, reschedule reminders, then start cloud and
 * notifications. Security events go to a sealed log for each account, and each write bumps a
 * version counter that observers can watch.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.B64
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupConflict
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupError
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupException
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupFormat
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupHeader
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupPayload
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudError
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudRepository
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudStatus
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.InboxItem
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.LocalPort
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.NotificationPrefs
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.NotificationsApi
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.NotifyRows
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.RecordCodec
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.RestorePreview
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SetupResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SupabaseCloud
import app.ixverix.da780bj88em3tbvi3ddwc.security.AppLockManager
import app.ixverix.da780bj88em3tbvi3ddwc.security.KeystoreKeyProvider
import app.ixverix.da780bj88em3tbvi3ddwc.security.LockTimeout
import app.ixverix.da780bj88em3tbvi3ddwc.security.PinHasher
import app.ixverix.da780bj88em3tbvi3ddwc.security.PinResult
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecureDelete
import app.ixverix.da780bj88em3tbvi3ddwc.security.Sealed
import app.ixverix.da780bj88em3tbvi3ddwc.security.SealedCodec
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEvent
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class WealthStore(application: Application) : AndroidViewModel(application) {

    companion object {
        /** 25 MiB. */
        const val MAX_DOCUMENT_BYTES = 26_214_400L
        /**
         * Sentinel account id used when no one is signed in; logEvent and securityEvents return
         * early on it.
         */
        const val SIGNED_OUT = "signed-out"
        // Random per process start.
        val SESSION: String = UUID.randomUUID().toString()
    }

    /**
     * Set and cleared together with cloudScope, so a non-null cloud always has a live scope.
     */
    var cloud: CloudSync? = null
        private set
    private var cloudScope: CoroutineScope? = null
    /**
     * Holds the store that the last load chose. It is null until load picks plain or encrypted,
     * and it is reset to null at the start of each load.
     */
    internal var dataFile: DataFileStore? = null
    /**
     * Each job is cancelled before it is replaced, so at most one of each runs.
     */
    private var notifyJob: Job? = null
    /**
     * Account id and new password from auth.onPasswordReset, held here until something consumes
     * them.
     */
    private var pendingRewrap: Pair<String, String>? = null
    /**
     * True only when this load's record encryption failed. Records then stay in the plain file and
     * vault encryption is skipped.
     */
    private var plainMode = false
    private var reminderSyncJob: Job? = null

    private val app = application
    private val keys = KeystoreKeyProvider(File(app.noBackupFilesDir, "keys"))
    val auth = AuthManager.create(app, keys)

    val lock = AppLockManager(File(app.noBackupFilesDir, "lock"))

    /**
     * Read once from the auth stage at construction. It must be declared before data, because
     * data's initializer uses it.
     */
    internal var accountID: String = (auth.stage as? AuthStage.SignedIn)?.accountID ?: SIGNED_OUT

    private val scheduler = ReminderScheduler(app)

    /** Reads and writes the records, backups and sync files; set before init runs load(). */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    var saveBlocked by mutableStateOf(false)
        private set
    /**
     * Starts as an empty record for accountID, and the init block replaces it with whatever load()
     * returns.
     */
    var data by mutableStateOf(WealthData.fresh(accountID))
        private set
    var billsSegment by mutableStateOf(BillsSegment.CALENDAR)
    var toast by mutableStateOf<ToastMessage?>(null)
    var upgradeReason by mutableStateOf<UpgradeReason?>(null)
    var recovery by mutableStateOf<RecoveryInfo?>(null)
        private set
    var securityLogVersion by mutableStateOf(0)
        private set

    /**
     * True while cloudStatus counts at least one pending item.
     */
    val hasPendingServerChanges: Boolean get() = cloudStatus.pending > 0

    /**
     * Token source for the repository: it gives auth.accessToken only when
     * auth.refreshIfNeeded(force) returns true, otherwise null.
     */
    private val cloudRepo: CloudRepository = SupabaseCloud({ force: Boolean ->
        if (auth.refreshIfNeeded(force)) auth.accessToken else null
    })
    private val notifyApi = NotificationsApi({ force: Boolean ->
        if (auth.refreshIfNeeded(force)) auth.accessToken else null
    })
    var inbox by mutableStateOf<List<InboxItem>>(emptyList())
        private set
    /**
     * Recounted from inbox on every read rather than stored.
     */
    val unreadCount: Int get() = inbox.count { !it.read }
    var inboxLoading by mutableStateOf(false)
        private set
    var inboxError by mutableStateOf(false)
        private set
    var notificationPrefs by mutableStateOf(NotificationPrefs())
        private set
    var notificationPrefsLoaded by mutableStateOf(false)
        private set
    var cloudStatus by mutableStateOf(CloudStatus())
        internal set

    /**
     * Runs after the properties above it are set, but before billing and the state fields declared
     * below it. Code called from here must not rely on those later fields.
     */
    init {
        // Auth passes its own account id, so an event is logged under that account even if it is
        // not the current one.
        auth.onEvent = { id, kind, detail -> logEvent(kind, detail, id) }
        auth.onPasswordReset = { id, pw -> pendingRewrap = id to pw }
        cleanOpenedCopies()
        bindLock()
        replaceData(load())
        rescheduleReminders()
        startCloud()
        startNotifications()
    }

    /**
     * Initialized only after init has finished, so nothing that init calls can use it.
     */
    val billing: BillingGateway = DisabledBilling
    /**
     * Compose state, so screens reading it redraw when it changes.
     */
    var plansRequested: Boolean by mutableStateOf(false)
    var smsPendingText: String? by mutableStateOf(null)
    /**
     * A receipt the user has just brought in but not yet saved. Every value on it is a suggestion
     * they must confirm; nothing touches the account data until [confirmReceipt] succeeds.
     */
    var receiptImport by mutableStateOf<ReceiptImport?>(null)
        /**
         * Only this class replaces the import, so every change to the draft goes through the
         * methods below.
         */
        private set
    /**
     * True while a file read or an AI read is running; both entry points return early when it is
     * set, so only one read runs at a time.
     */
    var receiptBusy by mutableStateOf(false)
        private set

    /** The account id reduced to characters that are safe in a file name. */
    private val safeID: String
        get() = accountID.filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    /**
     * The id is filtered before it goes into the name, so an id "ab/c.d" gives wealthos-abcd.json.
     */
    private val plainFile: File get() = File(app.filesDir, "wealthos-$safeID.json")

    private val encFile: File get() = File(app.filesDir, "wealthos-$safeID.enc")

    val vaultDir: File get() = File(app.filesDir, "Vault-$safeID")

    private val openDir: File get() = File(app.cacheDir, "open")

    private val backupsDir: File get() = File(app.filesDir, "backups")

    /**
     * Sync and cloud-key files use the tag of the id rather than safeID, and cloud keys live under
     * noBackupFilesDir.
     */
    private fun syncFileFor(id: String): File =
        File(app.filesDir, "sync-${Sealed.tag(id)}.enc")

    private fun cloudKeyFileFor(id: String): File =
        File(app.noBackupFilesDir, "cloudkeys-${Sealed.tag(id)}.enc")

    /**
     * Pairs the keystore cipher for the account with a purpose label, so each purpose gets its own
     * codec.
     */
    private fun codecFor(id: String, purpose: String): SealedCodec =
        SealedCodec(keys.cipherFor(id), purpose, id)

    /** The security log of an account, or null when its key cannot be opened. */
    private fun securityLogFor(id: String): SecurityLog? = runCatching {
        SecurityLog(File(app.filesDir, "security-${Sealed.tag(id)}.enc"), codecFor(id, "security"))
    }.getOrNull()

    /**
     * If the log cannot be opened the append is skipped, yet the version still increments.
     */
    fun logEvent(kind: SecurityEventKind, detail: String = "", id: String = accountID) {
        if (id == SIGNED_OUT) return
        securityLogFor(id)?.append(kind, detail)
        securityLogVersion = securityLogVersion + 1
    }

    /**
     * Returns an empty list when signed out or when the account's log key cannot be opened.
     */
    fun securityEvents(): List<SecurityEvent> {
        if (accountID == SIGNED_OUT) return emptyList()
        return securityLogFor(accountID)?.entries() ?: emptyList()
    }

    /*
     * WealthStore holds one account's wealth records in memory, decides which file on disk they come
     * from, and follows the sign-in state. syncAccount drives the flow: when the account changes, it
     * stops cloud work, switches accountID, adopts any legacy store, rebinds the app lock and calls
     * load. load opens the record key, runs the encryption migrator for records and then the vault,
     * and picks a plain or encrypted DataFileStore. Problems are reported through recovery and
     * saveBlocked. load resets dataFile, saveBlocked and plainMode on every call, so retryRecovery can
     * simply call it again.
     */
    /** Read the right file and upgrade it to encrypted at rest where possible. */
    private fun load(): WealthData {
        // Resetting per-load state first means an earlier account's store, save pause or plain
        // fallback never carries into this load.
        dataFile = null
        saveBlocked = false
        plainMode = false
        // When signed out, load returns an empty record set, chooses no file and leaves saving
        // unblocked.
        if (accountID == "signed-out") return WealthData.fresh(accountID)
        // Any exception from codecFor is treated the same as having no key.
        val codec = runCatching { codecFor(accountID, "records") }.getOrNull()
        if (codec == null) {
            // The record key couldn't be opened, so block saves until the user retries.
            saveBlocked = true
            recovery = RecoveryInfo(
                RecoveryKind.KEY_UNAVAILABLE,
                "Your records are locked on this phone",
                "PesaOS couldn't open the secure key that protects your records. Nothing was deleted, and saving is paused so nothing gets overwritten.",
                true
            )
            return WealthData.fresh(accountID)
        }

        // Retire recovery copies left behind by an earlier run once they're due.
        val migrator = EncryptionMigrator(plainFile, encFile, backupsDir, codec, json, accountID, SESSION)
        // Cleanup failures are swallowed so they can never stop records from loading.
        runCatching { migrator.cleanupIfDue() }

        // Records from before accounts existed are linked to the first real account here.
        var pendingRecovery: RecoveryInfo? = linkLegacyIfPending(migrator)

        // Two phases: encrypt the records, THEN the vault. A record-phase failure skips the
        // vault work, and a vault-phase failure doesn't pause records. One migrator instance
        // carries the cleanup list across both.
        when (val outcome = runCatching { migrator.run() }.getOrElse { EncryptionOutcome.Failed("error") }) {
            is EncryptionOutcome.Encrypted -> logEvent(SecurityEventKind.RECORDS_ENCRYPTED)
            is EncryptionOutcome.Failed -> {
                plainMode = true
                // A link notice raised earlier in this load takes precedence over the
                // encryption-paused notice.
                pendingRecovery = pendingRecovery ?: RecoveryInfo(
                    RecoveryKind.ENCRYPTION_PAUSED,
                    "Encryption is paused",
                    "PesaOS couldn't finish encrypting your records on this phone, so it kept them exactly as they were. Nothing was lost.",
                    true
                )
            }
            EncryptionOutcome.NotNeeded -> Unit
        }

        if (!plainMode) {
            // A missing vault key or a failing vault encryptor both give an empty cleanup list, so
            // vault trouble never pauses records.
            val vaultCodec = runCatching { codecFor(accountID, "vault") }.getOrNull()
            val vaultCleanup = if (vaultCodec != null) {
                runCatching { VaultEncryptor(vaultDir, vaultCodec).run() }.getOrDefault(emptyList())
            } else {
                emptyList()
            }
            // Vault originals go on the same migrator's list, so they are retired together with
            // the record copies once cleanup is due.
            if (vaultCleanup.isNotEmpty()) {
                runCatching { migrator.addToCleanup(vaultCleanup) }
            }
        }

        val store = if (plainMode) {
            DataFileStore(plainFile, backupsDir, json)
        } else {
            DataFileStore(encFile, backupsDir, json, codec = codec)
        }
        dataFile = store

        // A load that throws becomes NeedsAttention with empty data, so the caller shows an
        // unreadable notice instead of crashing.
        val result = runCatching { store.load(accountID) }.getOrElse {
            LoadResult.NeedsAttention(
                WealthData.fresh(accountID),
                RecoveryInfo(
                    RecoveryKind.UNREADABLE,
                    "Saved data couldn't be opened",
                    "Something went wrong opening your saved data. Nothing was deleted. Close and reopen PesaOS to try again.",
                    true
                )
            )
        }
        // If the main file was unreadable, never write until the user chooses a recovery path.
        if (result is LoadResult.NeedsAttention && result.info.kind == RecoveryKind.UNREADABLE) {
            // Saves are blocked only while the file that was read still exists. With nothing on disk
            // there is nothing to overwrite.
            saveBlocked = (if (plainMode) plainFile else encFile).exists()
        }
        (result as? LoadResult.NeedsAttention)?.let { pendingRecovery = it.info }
        // Any notice from the load itself replaces link or encryption notices, and null clears a
        // notice left by an earlier load.
        recovery = pendingRecovery
        return result.data
    }

    /** Link the pre-accounts single-file store to the first real account, exactly once. */
    private fun linkLegacyIfPending(migrator: EncryptionMigrator): RecoveryInfo? {
        val pendingID = auth.pendingLegacyID ?: return null
        // Only letters, digits, '-' and '_' survive, so the ID can add no path separators. For
        // example, 'a/b..c' becomes 'abc'.
        val safePending = pendingID.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        val legacyFile = File(app.filesDir, "wealthos-$safePending.json")
        val legacyVault = File(app.filesDir, "Vault-$safePending")
        val legacyFailure = RecoveryInfo(
            RecoveryKind.LINK_FAILED,
            "Older records weren't linked yet",
            "Your records from before real accounts are still safe on this phone, unchanged.",
            true
        )

        // Without an older local copy there is nothing to link.
        if (!legacyFile.exists()) {
            // Marking the ID as linked here stops the link from being retried on every load.
            auth.markLinked(pendingID, accountID)
            return null
        }
        return try {
            val legacy = json.decodeFromString(WealthData.serializer(), legacyFile.readText())

            // Verify BEFORE switching: never replace or merge over existing real-account data.
            val target = listOf(plainFile, encFile).firstOrNull { it.exists() }
            if (target != null) {
                // An existing file that can't be read counts as one record, so an unreadable
                // account is never linked over.
                val existing = runCatching { dataFileFor().load(accountID).data.recordCount }.getOrDefault(1)
                if (existing > 0) {
                    // The fourth argument is false here, while every other notice in this class
                    // passes true.
                    return legacyFailure.copy(
                        legacyFailure.kind,
                        legacyFailure.title,
                        "This account already has records on this phone, so the older ones were kept separately and nothing was merged or overwritten.",
                        false
                    )
                }
            }

            // Back up the legacy file before touching it.
            val preLinkBackup = File(backupsDir, "wealthos-$safePending.pre-link.json")
            // A failed backup aborts the link before anything is written.
            if (!SafeFile.backup(legacyFile, preLinkBackup)) return legacyFailure

            // Write the migrated copy, then verify the readable commit.
            val migrated = legacy.copy(accountID = accountID)
            SafeFile.write(plainFile, json.encodeToString(WealthData.serializer(), migrated))
            // Reading the written file back checks that the record count and account ID survived
            // the round trip.
            val verify = json.decodeFromString(WealthData.serializer(), plainFile.readText())
            if (verify.recordCount != legacy.recordCount || verify.accountID != accountID) {
                // A bad copy is renamed aside with a timestamp, so the next load won't treat it as
                // this account's data.
                plainFile.renameTo(File(app.filesDir, "wealthos-$safeID.link-failed-${System.currentTimeMillis()}.json"))
                return legacyFailure
            }
            // An existing vault is never overwritten. The legacy vault is copied rather than
            // moved, so the original stays until cleanup.
            if (legacyVault.exists() && !vaultDir.exists()) {
                legacyVault.copyRecursively(vaultDir)
            }

            // Now (and only now) it is safe to retire the old copies.
            migrator.addToCleanup(listOf(legacyFile, legacyVault, preLinkBackup))
            auth.markLinked(pendingID, accountID)
            null
        } catch (error: Throwable) {
            // Any exception, including bad JSON, leaves the legacy file untouched. markLinked is
            // not called, so the link is tried again on the next load.
            legacyFailure
        }
    }

    /**
     * Uses the encrypted file whenever it exists, otherwise the plain one. codecFor can throw
     * here, which the runCatching in linkLegacyIfPending absorbs.
     */
    private fun dataFileFor(): DataFileStore =
        if (encFile.exists()) {
            DataFileStore(encFile, backupsDir, json, codec = codecFor(accountID, "records"))
        } else {
            DataFileStore(plainFile, backupsDir, json)
        }

    /** Show dates in the user's own timezone. */
    private fun applyZone(d: WealthData) {
        // Falls back to the device zone when the settings hold no usable zone.
        DateUtil.zone = d.settings.zoneOrNull() ?: ZoneId.systemDefault()
    }

    /** Replace the in-memory data and keep derived state in sync. */
    private fun replaceData(d: WealthData) {
        // The zone is set before data changes, so it is already in place when the new data is
        // read.
        applyZone(d)
        data = d
    }

    /** Point the app lock at the current account's own key (or none while signed out). */
    private fun bindLock() {
        // When signed out, the lock is bound with null, so no account's lock key is used. The key
        // lookup runs per ID and yields null on failure.
        lock.bind(accountID.takeIf { it != "signed-out" }) { id ->
            runCatching { codecFor(id, "lock") }.getOrNull()
        }
    }

    /** Retry after a transient failure. */
    fun retryRecovery() {
        replaceData(load())
        rescheduleReminders()
        startCloud()
        // The toast appears only when the reload raised no new notice.
        if (recovery == null) showToast("Your data is up to date")
    }

    fun dismissRecovery() { recovery = null }

    /** Follow the account session: load that account's records, or go signed-out. */
    fun syncAccount() {
        val newID = when (val stage = auth.stage) {
            is AuthStage.SignedIn -> stage.accountID
            else -> "signed-out"
        }
        // For the same account, syncAccount returns without reloading, so repeated calls cost
        // nothing.
        if (newID == accountID) return

        // Leaving (or leaving to) another account: stop its cloud sync and interrupt any
        // receipt import, so the next sign-in can never inherit it.
        stopCloud()
        receiptImport = null
        toast = null
        upgradeReason = null

        accountID = newID
        // Adoption runs before load, so a legacy file moved into place is what load then finds.
        if (newID != "signed-out") adoptLegacyData()
        bindLock()
        replaceData(load())
        // Prefill the display name from the account when the records have none yet.
        auth.currentAccount?.fullName?.let { name ->
            if (data.settings.userName.isBlank() && !saveBlocked && !name.isBlank()) {
                data = data.copy(settings = data.settings.copy(userName = name))
                save()
            }
        }
        billsSegment = BillsSegment.CALENDAR
        rescheduleReminders()
        startCloud()
        startNotifications()
    }

    /** Fold a pre-account `local-default` store into the current (non-guest) account, once. */
    private fun adoptLegacyData() {
        val legacyFile = File(app.filesDir, "wealthos-local-default.json")
        val legacyVault = File(app.filesDir, "Vault-local-default")
        // Adoption runs only when a legacy file exists and this account has neither a plain nor an
        // encrypted file yet.
        if (!legacyFile.exists() || plainFile.exists() || encFile.exists()) return

        // Verify before switching over - never overwrite existing real-account data with a
        // mistaken migration. Back up the legacy file first, then move (don't merge).
        try {
            val backup = File(backupsDir, "wealthos-local-default.v1.json")
            if (!SafeFile.backup(legacyFile, backup)) return

            val legacyV1 = json.decodeFromString(WealthData.serializer(), legacyFile.readText())
            val migrated = legacyV1.copy(accountID = accountID)
            SafeFile.write(plainFile, json.encodeToString(WealthData.serializer(), migrated))
            val verify = json.decodeFromString(WealthData.serializer(), plainFile.readText())
            // Only the record count is compared here, while the link path also checks the account
            // ID.
            if (verify.recordCount != legacyV1.recordCount) {
                plainFile.renameTo(File(app.filesDir, "wealthos-$safeID.failed-${System.currentTimeMillis()}.json"))
                return
            }
            if (legacyVault.exists() && !vaultDir.exists()) legacyVault.renameTo(vaultDir)
            // Renaming to .adopted makes the existence check at the top fail, so adoption happens
            // once.
            legacyFile.renameTo(File(app.filesDir, "wealthos-local-default.adopted.json"))
        } catch (_: Throwable) {}
    }

    /** Sign out, optionally removing this account's local copy from the phone. */
    fun signOut(remove: Boolean = false) {
        // The ID is captured first because syncAccount will move accountID to signed-out.
        val removing = accountID
        // Stop cloud sync before the session ends.
        stopCloud()
        auth.signOut()
        if (remove && removing != "signed-out") {
            removeLocalCopy(removing)
            logEvent(SecurityEventKind.LOCAL_COPY_REMOVED, id = removing)
        }
        // syncAccount sees the signed-out stage, clears session state, loads empty data and
        // unbinds the lock key.
        syncAccount()
        // Flush any queued account-revocation calls.
        viewModelScope.launch { auth.flushRevocations() }
    }

    /** Securely erase one account's local files from this phone. */
    private fun removeLocalCopy(currentAccountID: String) {
        // Uses the same character filter as linking, so the names match the files written under
        // this ID.
        val safe = currentAccountID.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        SecureDelete.tree(File(app.filesDir, "Vault-$safe"))
        SecureDelete.file(File(app.filesDir, "wealthos-$safe.enc"))
        SecureDelete.file(File(app.filesDir, "wealthos-$safe.json"))
        // Matching on the ID followed by a dot keeps other accounts safe. For 'abc',
        // 'wealthos-abc.pre-link.json' matches but 'wealthos-abcd.json' does not.
        backupsDir.listFiles { f -> f.name.startsWith("wealthos-$safe.") }?.forEach {
            SecureDelete.file(it)
        }
        SecureDelete.file(syncFileFor(currentAccountID))
        SecureDelete.file(cloudKeyFileFor(currentAccountID))
    }

    /*
     * Holds the signed-in account's notification state in a view model: inbox entries, notification
     * preferences and the email reminder schedule, all read and written through NotificationsApi.
     * Every asynchronous path copies accountID before it suspends and drops its result if the account
     * has changed since, so a late reply for one account never lands on another. startNotifications
     * clears all of this state, registers the device, then loads preferences before refreshing the
     * inbox and syncing reminders.
     */
    // App-open refresh path. It never deletes local state.
    fun onAppForeground() {
        cleanOpenedCopies()
        // Token refresh and revocation flushing finish, in order, before the sync request and the
        // inbox fetch.
        viewModelScope.launch {
            auth.refreshIfNeeded()
            auth.flushRevocations()
            cloud?.requestSync(0L)
            refreshInbox()
        }
    }

    // Stable per-install id, created and stored on first use.
    private fun installId(): String {
        // The first call writes a random UUID; later calls read it back. It is hashed together
        // with the account by deviceHash.
        val prefs = app.getSharedPreferences("pesaos-device", Context.MODE_PRIVATE)
        return prefs.getString("install", null) ?: run {
            val fresh = UUID.randomUUID().toString()
            prefs.edit().putString("install", fresh).apply()
            fresh
        }
    }

    private fun startNotifications() {
        // Cancelling first stops work started for a previous account from writing into the freshly
        // cleared state.
        notifyJob?.cancel()
        reminderSyncJob?.cancel()
        inbox = emptyList()
        inboxError = false
        inboxLoading = false
        notificationPrefs = NotificationPrefs()
        notificationPrefsLoaded = false
        val account = accountID
        // The method returns only after clearing, so a signed-out or unconfigured store shows an
        // empty inbox and default preferences.
        if (account == "signed-out" || !notifyApi.configured) return
        notifyJob = viewModelScope.launch {
            notifyApi.requestWelcome()
            notifyApi.recordSignIn(
                NotifyRows.deviceHash(installId(), account),
                Build.MODEL?.takeIf { it.isNotBlank() } ?: "an Android phone"
            )
            if (accountID != account) return@launch
            (notifyApi.prefs() as? CloudResult.Ok)?.let { current ->
                notificationPrefs = current.value
                // Only a successful load sets this flag. A failure leaves it false, which keeps
                // syncEmailReminders from uploading.
                notificationPrefsLoaded = true
            }
            refreshInbox()
            syncEmailReminders()
        }
    }

    suspend fun refreshInbox() {
        val account = accountID
        if (account == "signed-out" || !notifyApi.configured) return
        inboxLoading = true
        val fetched = notifyApi.inbox()
        // On an account switch this returns with inboxLoading still true; the next
        // startNotifications resets it.
        if (accountID != account) return
        inboxLoading = false
        when (fetched) {
            is CloudResult.Ok -> { inbox = fetched.value; inboxError = false }
            is CloudResult.Fail -> inboxError = true
        }
    }

    fun markInboxRead() {
        // Returns early when nothing is unread, which skips the server call. The local update does
        // not wait for markAllRead.
        if (!inbox.any { !it.read }) return
        inbox = inbox.map { it.copy(read = true) }
        viewModelScope.launch { notifyApi.markAllRead() }
    }

    fun loadNotificationPrefs() {
        val account = accountID
        if (account == "signed-out") return
        viewModelScope.launch {
            val loaded = notifyApi.prefs()
            if (accountID != account) return@launch
            when (loaded) {
                is CloudResult.Ok -> {
                    notificationPrefs = loaded.value
                    notificationPrefsLoaded = true
                }
                is CloudResult.Fail -> if (!notificationPrefsLoaded) {
                    showToast("Couldn't load notification settings. Check your connection.", ToastKind.WARNING)
                }
            }
        }
    }

    fun updateNotificationPrefs(next: NotificationPrefs) {
        val account = accountID
        if (account == "signed-out") return
        val previous = notificationPrefs
        // The new preferences show at once. On failure they roll back only if the account is
        // unchanged. Reminders resync only when reminderEmail flips.
        notificationPrefs = next
        viewModelScope.launch {
            when (notifyApi.savePrefs(account, next)) {
                is CloudResult.Ok -> if (previous.reminderEmail != next.reminderEmail) syncEmailReminders()
                is CloudResult.Fail -> {
                    if (accountID == account) notificationPrefs = previous
                    showToast("Couldn't save. Check your connection and try again.", ToastKind.WARNING)
                }
            }
        }
    }

    // Uploads the email reminder schedule. Debounced: edits within a 1.5s
    // quiet window collapse into one final upload.
    private fun syncEmailReminders() {
        val account = accountID
        if (account == "signed-out" || !notificationPrefsLoaded || !notifyApi.configured) return
        // Slots are computed before the delay. With reminderEmail off, an empty list is uploaded.
        // For edits at 0s, 1s and 2s, each one cancels the job before it, so only the 2s edit
        // uploads, at 3.5s.
        val slots = if (notificationPrefs.reminderEmail) {
            NotifyRows.reminderSlots(activeBills(), settings.reminderHour)
        } else {
            emptyList()
        }
        reminderSyncJob?.cancel()
        reminderSyncJob = viewModelScope.launch {
            delay(1_500)
            if (accountID == account) notifyApi.setReminderSchedule(slots)
        }
    }

    /*
     * Manages a per-account cloud sync session inside the app's ViewModel, along with
     * household-sharing edits and document downloads that rely on it. startCloud builds a CloudSync
     * over a FileSyncStore of account-specific files and codecs, and runs it in a child coroutine
     * scope. stopCloud tears that session down and resets the status. The setup calls all return
     * NOT_CONFIGURED when no session exists. On success they log a security event, and all except
     * replaceRecoveryCode request a sync. A password change stored in pendingRewrap is applied by the
     * next startCloud for the same account.
     */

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
                userId = id,
                cloud = cloudRepo,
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
        scope.launch { startCloud(cs) }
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
        cloudStatus = CloudStatus()
    }

    // Name passed to cloud setup: the settings name, else the account's full name, at most 60 chars.
    private fun displayName(): String =
        data.settings.userName.ifBlank { auth.currentAccount?.fullName.orEmpty() }.trim().take(60)

    /** First-time enable of cloud sync. */
    suspend fun turnOnSync(password: String): SetupResult {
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
    suspend fun unlockSync(password: String): SetupResult {
        val cs = cloud ?: return SetupResult.Failed(CloudError.NOT_CONFIGURED)
        val r = cs.unlock(password, displayName())
        if (r is SetupResult.Unlocked) {
            logEvent(SecurityEventKind.SYNC_UNLOCKED)
            cs.requestSync(0L)
        }
        return r
    }

    /** Turn on sync using the recovery code, after re-checking the account password. */
    suspend fun unlockSyncWithRecovery(code: String, password: String): SetupResult {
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
    suspend fun replaceRecoveryCode(password: String): SetupResult {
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
        scope.launch { fetchDocumentThen(this@WealthStore, cs, doc, then) }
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

    /*
     * WealthStore is a view model that connects the screens to backups, account deletion, the app lock
     * and plan limits. A backup is written, or opened and previewed, with a password on the IO
     * dispatcher. A previewed backup is then merged into the current data, and any missing document
     * files are written back. Lock and PIN changes go through AppLockManager and are logged as
     * security events only when they take effect. Plan checks come from the cloud entitlement checked
     * against the current time, and that result lifts or enforces the free caps.
     */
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
                writeBackupFile(current, id, password, this@WealthStore, context, uri, port)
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
                // open throws on a wrong password or a damaged file, so that failure and any other
                // exception both end up in the returned Result.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("no stream")
                val (header, payload) = BackupFormat.open(json, id, password, bytes)
                OpenedBackup(header, payload, BackupFormat.preview(json, header, payload, current, port::hasFile))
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
            // The same files as sign-out with removal: records, vault, backups, sync state and keys.
            removeLocalCopy(id)
            logEvent(SecurityEventKind.ACCOUNT_DELETED, id = id)
            syncAccount()
        }

        return result
    }

    // ── App lock ──

    fun setSystemLock(on: Boolean) {
        // The enabled flag is read before the update so logLockChange can tell whether it changed.
        val was = lock.config.enabled
        lock.update { it.copy(useSystem = on) }
        logLockChange(was)
    }

    // Set (or replace) the PIN — only the hasher's record of it is kept.
    // Also clears the failed-attempt state.
    fun setPin(pin: String): Boolean {
        if (!PinHasher.validPin(pin)) return false
        val was = lock.config.enabled
        val record = PinHasher.create(pin, PinHasher.preferredAlgorithm(Build.VERSION.SDK_INT))
        // The positional copy keeps useSystem and the timeout, stores the new record, and resets the
        // last three fields to 0, 0L and false.
        lock.update { it.copy(it.useSystem, record, it.timeout, 0, 0L, false) }
        logEvent(SecurityEventKind.PIN_SET)
        logLockChange(was)
        return true
    }

    fun removePin() {
        val was = lock.config.enabled
        // Same reset as in setPin, with no record stored.
        lock.update { it.copy(it.useSystem, null, it.timeout, 0, 0L, false) }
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

    /*
     * WealthStore is an Android view model that keeps one WealthData value for the session and passes
     * every change to it through commit. commit puts a new audit entry at the front of the list,
     * records a snapshot, swaps in the new data and writes it to the data file. After a successful
     * write it asks for a cloud sync, and when bills or the reminder schedule change it reschedules
     * reminders. Ledger and transaction operations get their next state from LedgerOps and commit it
     * only when the result is non-null. Plan checks store an upgradeReason when they refuse an action.
     */
    // ---- Plan gating ------------------------------------------------------------

    fun has(feature: PlanFeature): Boolean = paidActive

    /** Returns whether the limit allows another item; otherwise records why an upgrade is needed. */
    fun allow(limit: PlanLimit): Boolean {
        // A check that passes leaves any earlier upgradeReason unchanged.
        val ok = canAdd(limit)
        if (!ok) upgradeReason = UpgradeReason.Limit(limit)
        return ok
    }

    /** Returns whether the feature is available; otherwise records why an upgrade is needed. */
    fun allow(feature: PlanFeature): Boolean {
        val ok = has(feature)
        if (!ok) upgradeReason = UpgradeReason.Feature(feature)
        return ok
    }

    fun wantsNotice(p: WealthPlan): Boolean = data.settings.notifyMePlans.contains(p)

    /** Adds or removes a plan that is not yet available from the notify-me list. */
    fun toggleNotifyMe(p: WealthPlan) {
        // Plans that are already available return before any change, so this method never adds or
        // removes them.
        if (p.isAvailable) return
        val plans = data.settings.notifyMePlans
        val subscribed = plans.contains(p)
        // The membership test chooses both the list change and the toast text: a plan that is not
        // in the list is added with "Notify me saved", and one that is in the list is removed with
        // "Notify me removed".
        commit(
            data.copy(settings = data.settings.copy(notifyMePlans = if (!subscribed) plans + p else plans - p)),
            if (!subscribed) "Notify me saved" else "Notify me removed", p.label,
        )
    }

    fun dismissNotice() {
        if (data.settings.pendingNotice == null) return
        // This bypasses commit, so dismissing a notice adds no audit entry and no snapshot, but
        // save still writes the file and requests a sync.
        data = data.copy(settings = data.settings.copy(pendingNotice = null))
        save()
    }

    // ---- Settings -------------------------------------------------------------

    val settings: AppSettings get() = data.settings
    val base: CurrencyCode get() = data.settings.baseCurrency

    // ---- Collections ---------------------------------------------------------

    val bills: List<Bill> get() = data.bills
    val payments: List<Payment> get() = data.payments
    val holdings: List<Holding> get() = data.holdings
    val goals: List<Goal> get() = data.goals
    val cashFlow: List<CashFlowItem> get() = data.cashFlow
    val documents: List<VaultDocument> get() = data.documents
    val rates: List<ExchangeRate> get() = data.rates
    val audit: List<AuditEntry> get() = data.audit

    fun bill(id: String): Bill? = data.bills.firstOrNull { it.id == id }
    fun holding(id: String): Holding? = data.holdings.firstOrNull { it.id == id }
    fun goal(id: String): Goal? = data.goals.firstOrNull { it.id == id }

    // ---- Mutations ------------------------------------------------------------

    private fun commit(newData: WealthData, title: String, detail: String, billsChanged: Boolean = false) {
        // Newest audit entry first, capped at 300 entries.
        val audited = newData.copy(
            audit = (listOf(AuditEntry(action = title, detail = detail)) + newData.audit).take(300),
        )
        // The snapshot is taken after the audit entry is added, so it already includes this
        // action.
        replaceData(recordSnapshot(audited))
        save()
        // Reminders are rescheduled after the save, and this happens even if the save was skipped
        // or failed.
        if (billsChanged) rescheduleReminders()
    }

    /**
     * Callers pass requestSync = false to write locally without asking for a cloud sync.
     */
    internal fun save(requestSync: Boolean = true) {
        if (accountID == "signed-out") return
        val file = dataFile
        // Either a save block or a missing file stops the write, and the user is warned each time.
        if (saveBlocked || file == null) {
            showToast(
                "Saving is paused to protect your records. See the recovery note.",
                ToastKind.WARNING,
            )
            return
        }
        // runCatching turns any exception from the file write into a warning toast, so a failed
        // write never crashes the caller; a sync is requested only after a successful write.
        runCatching { file.save(data) }
            .onSuccess { if (requestSync) cloud?.requestSync() }
            .onFailure {
                showToast(
                    "Couldn't save. Check your phone's free storage.",
                    ToastKind.WARNING,
                )
            }
    }

    fun showToast(message: String, kind: ToastKind = ToastKind.SUCCESS) {
        // Only the latest message is kept, so a newer toast replaces one that has not been shown
        // yet.
        toast = ToastMessage(message, kind)
    }

    fun updateSettings(body: (AppSettings) -> AppSettings) {
        val old = data.settings
        // The time zone is copied back from the old settings, so settings edits can't change it;
        // only setTimeZone changes it, because it also rebases dates.
        val next = body(old).copy(timeZone = old.timeZone)
        // Only these three fields trigger rescheduling; for example, changing reminderHour from 9
        // to 8 reschedules, while changing the base currency does not.
        val scheduleChanged = old.notificationsEnabled != next.notificationsEnabled ||
            old.reminderHour != next.reminderHour || old.lockScreenDetails != next.lockScreenDetails
        commit(data.copy(settings = next), "Settings updated", "Preferences changed", billsChanged = scheduleChanged)
    }

    // ---- Time zone ------------------------------------------------------------
    // Changing the zone rebases the stored dates from the current zone to the new one.

    /** The effective zone, as held by DateUtil. */
    fun getTimeZone(): ZoneId = DateUtil.zone

    fun setTimeZone(id: String) {
        // An unparsable zone id is ignored without any message.
        val target = runCatching { ZoneId.of(id) }.getOrNull() ?: return
        val from = DateUtil.zone
        // If the zone resolves to the current one but the stored id string differs, the commit
        // still runs so the stored id is updated.
        if (target == from && data.settings.timeZone == id) return
        // Stored dates are converted from the zone DateUtil currently holds to the target zone
        // before the new id is saved.
        val rebased = Migrations.rebaseDates(data, from, target)
        commit(
            rebased.copy(settings = rebased.settings.copy(timeZone = id)),
            "Time zone changed", id, billsChanged = true,
        )
    }

    fun addBill(bill: Bill) {
        commit(data.copy(bills = data.bills + bill), "Bill added", bill.name, billsChanged = true)
    }

    fun updateBill(bill: Bill) {
        // Editing an id that is not in the list returns without a commit, so no audit entry is
        // written.
        if (data.bills.none { it.id == bill.id }) return
        commit(
            data.copy(bills = data.bills.map { if (it.id == bill.id) bill else it }),
            "Bill edited", bill.name, billsChanged = true,
        )
    }

    fun deleteBill(id: String) {
        val target = bill(id) ?: return
        // Documents linked to the deleted bill are unlinked in the same commit, so no document
        // keeps an id that no longer matches any bill.
        val documents = data.documents.map { if (it.linkedBillID == id) it.copy(linkedBillID = null) else it }
        commit(
            data.copy(bills = data.bills.filterNot { it.id == id }, documents = documents),
            "Bill deleted", target.name, billsChanged = true,
        )
    }

    fun setStatus(id: String, status: BillStatus) {
        val target = bill(id) ?: return
        val next = target.copy(
            status = status,
            // Keep snooze only while active.
            snoozedUntil = if (status == BillStatus.ACTIVE) target.snoozedUntil else null,
        )
        // The audit action comes from the status label; for example, a label of "Paused" gives
        // "Bill paused".
        commit(
            data.copy(bills = data.bills.map { if (it.id == id) next else it }),
            "Bill ${status.label.lowercase()}", target.name, billsChanged = true,
        )
    }

    fun snooze(id: String, days: Int, now: Long = DateUtil.now()) {
        val target = bill(id) ?: return
        // The snooze ends at reminderHour on the day that is `days` after the start of today; for
        // example, with days = 3 and reminderHour = 9 it ends at 09:00 three days from today.
        val until = DateUtil.atHour(DateUtil.addDays(DateUtil.startOfDay(now), days.toLong()), settings.reminderHour)
        val next = target.copy(snoozedUntil = until)
        commit(
            data.copy(bills = data.bills.map { if (it.id == id) next else it }),
            "Reminder snoozed", "${target.name} · ${days}d", billsChanged = true,
        )
    }

    // ---- Ledger operations ----------------------------------------------------
    // Thin wrappers: compute a next state with LedgerOps, then commit it.

    /** Returns false if nothing was posted; otherwise whether the cycle settled. */
    fun recordPayment(
        billID: String, amount: BigDecimal, paidOn: Long = DateUtil.now(),
        method: String? = null, note: String = "", partial: Boolean, reference: String = "",
        receiptDocID: String? = null,
    ): Boolean {
        // A null result from LedgerOps means nothing was posted, so the method returns without a
        // commit.
        val result = LedgerOps.recordPayment(
            data, billID, amount, paidOn, partial = partial,
            method = method, reference = reference, note = note,
            receiptDocID = receiptDocID,
        ) ?: return false
        applyLedger(result, billsChanged = true)
        // The return value is true only when the payment closed the bill's cycle; a posted partial
        // payment can return false.
        return result.settled
    }

    fun skipCycle(billID: String, note: String = ""): Boolean {
        // The skip is recorded at the current time, and a null result leaves the data unchanged.
        val result = LedgerOps.skipCycle(data, billID, DateUtil.now(), note) ?: return false
        applyLedger(result, billsChanged = true)
        return true
    }

    private fun applyLedger(r: LedgerResult, billsChanged: Boolean = false) {
        // The audit text comes from LedgerResult, so each ledger operation sets its own action and
        // detail.
        commit(r.data, r.action, r.detail, billsChanged = billsChanged)
    }

    fun paymentsFor(billID: String): List<Payment> =
        data.payments.filter { it.billID == billID }.sortedWith(PaymentPaidOnDescComparator())

    // ---- Transactions ------------------------------------------------------------

    val transactions: List<Transaction> get() = data.transactions
    fun transaction(id: String): Transaction? = data.transactions.firstOrNull { it.id == id }

    /**
     * The list is rebuilt from the custom categories on every read.
     */
    val categories: List<BudgetCategory> get() = Categories.all(data.customCategories)

    fun categoryName(id: String): String = Categories.name(id, data.customCategories)

    fun addTransaction(t: Transaction): Boolean {
        // Transaction changes leave billsChanged at false, so they never reschedule reminders.
        val result = LedgerOps.addTransaction(data, t) ?: return false
        applyLedger(result)
        return true
    }

    fun editTransaction(t: Transaction): Boolean {
        val result = LedgerOps.editTransaction(data, t) ?: return false
        applyLedger(result)
        return true
    }

    /** Applies the amount adjustment in a single commit. */
    fun adjustAmount(id: String, amount: BigDecimal, reason: String): Boolean {
        // The adjustment is stamped with the current time, and a null result means nothing was
        // changed.
        val result = LedgerOps.adjustAmount(data, id, amount, reason, DateUtil.now())
            ?: return false
        applyLedger(result)
        return true
    }

    fun deleteTransaction(id: String): Boolean {
        val result = LedgerOps.deleteTransaction(data, id) ?: return false
        applyLedger(result)
        return true
    }

    /** Budget summary for the given month. */
    fun budgetSummary(month: YearMonth): BudgetSummary = BudgetMath.summarize(data, month)

    /**
     * Returns the first budget for the category, or null if the category has none.
     */
    fun budgetFor(categoryID: String): CategoryBudget? =
        data.budgets.firstOrNull { it.categoryID == categoryID }

    /*
     * Holds the operations that change and query a personal-finance model: category budgets, custom
     * categories, bills, holdings and exchange rates. Every change builds a new copy of `data` with
     * the affected lists rewritten and hands it to `commit` with a short title and detail, so no list
     * is edited in place. Bill queries all start from activeBills, and sums go through convert into
     * the base currency, counting items without a rate instead of failing. Rates are kept as one value
     * per currency against a pivot currency, so any pair converts through that pivot.
     */
    /**
     * A zero or negative amount means "remove the budget". Otherwise the budget is created or
     * replaced, and its start month can only move earlier: with an existing start of 2024-03, a
     * from of 2024-05 keeps 2024-03, while a from of 2024-01 moves it back.
     */
    fun setBudget(categoryID: String, amount: BigDecimal, rollOver: Boolean, from: YearMonth) {
        val categoryName = categoryName(categoryID)
        if (amount.signum() <= 0) {
            // Removing a category that has no budget returns early, so nothing is committed.
            if (budgetFor(categoryID) == null) return
            commit(
                data.copy(budgets = data.budgets.filterNot { it.categoryID == categoryID }),
                title = "Budget removed",
                detail = categoryName
            )
            return
        }
        val existing = budgetFor(categoryID)
        // Keep the earlier of the existing start month and [from].
        val start = existing?.startMonth?.let(BudgetMath::parse)?.let { existingStart ->
            if (existingStart < from) existingStart else from
        } ?: from
        val budget = CategoryBudget(categoryID, amount, rollOver, BudgetMath.key(start))
        // An edit replaces the entry where it stands, keeping list order, while a new budget is
        // appended.
        val budgets = if (existing != null) {
            data.budgets.map { if (it.categoryID == categoryID) budget else it }
        } else {
            data.budgets + budget
        }
        commit(
            data.copy(budgets = budgets),
            title = if (existing != null) "Budget edited" else "Budget set",
            detail = "$categoryName · ${Fmt.money(amount, base)}"
        )
    }

    /**
     * The name is trimmed and cut to 40 characters, and a blank result returns null. The duplicate
     * check ignores case but only looks within the same kind, so an expense "Rent" and an income
     * "rent" can both exist. A second expense "RENT" shows a warning toast and returns null.
     */
    fun addCategory(name: String, kind: TxnKind = TxnKind.EXPENSE): BudgetCategory? {
        val trimmed = name.trim().take(40)
        if (trimmed.isEmpty()) return null
        if (categories.any { it.kind == kind && it.name.equals(trimmed, ignoreCase = true) }) {
            showToast("You already have a category called $trimmed.", ToastKind.WARNING)
            return null
        }
        val category = BudgetCategory(
            id = Categories.customID(trimmed, data.customCategories),
            name = trimmed,
            kind = kind,
            isCustom = true
        )
        commit(data.copy(customCategories = data.customCategories + category), title = "Category added", detail = trimmed)
        return category
    }

    /**
     * Only custom categories can be renamed. An unknown id, a blank name or an exactly unchanged
     * name (compared with case) returns without a commit.
     */
    fun renameCategory(id: String, name: String) {
        val trimmed = name.trim().take(40)
        val old = data.customCategories.firstOrNull { it.id == id } ?: return
        if (trimmed.isEmpty() || trimmed == old.name) return
        commit(
            data.copy(customCategories = data.customCategories.map {
                if (it.id == id) it.copy(name = trimmed) else it
            }),
            title = "Category renamed",
            detail = "${old.name} → $trimmed"
        )
    }

    fun deleteCategory(id: String) {
        val old = data.customCategories.firstOrNull { it.id == id } ?: return
        // Transactions in the deleted category move to "other" when it is an expense category and
        // to "other_income" otherwise, so none is left pointing at a removed id. Its budget is
        // dropped in the same commit.
        val replacementID = if (old.kind == TxnKind.EXPENSE) "other" else "other_income"
        commit(
            data.copy(
                customCategories = data.customCategories.filterNot { it.id == id },
                budgets = data.budgets.filterNot { it.categoryID == id },
                transactions = data.transactions.map {
                    if (it.categoryID == id) it.copy(categoryID = replacementID) else it
                }
            ),
            title = "Category deleted",
            detail = old.name
        )
    }

    /**
     * The warning level is clamped to 10–150, then the alert level to warn–200, so the alert level
     * is never below the warning level. For example, warn 160 with alert 120 becomes 150 and 150,
     * and warn 5 with alert 300 becomes 10 and 200.
     */
    fun setBudgetThresholds(warn: Int, alert: Int) {
        val warnPct = warn.coerceIn(10, 150)
        val alertPct = alert.coerceIn(warnPct, 200)
        commit(
            data.copy(settings = data.settings.copy(budgetWarnPercent = warnPct, budgetAlertPercent = alertPct)),
            title = "Budget alerts changed",
            detail = "$warnPct% and $alertPct%"
        )
    }

    /**
     * Sorting by nextDueDate here gives every list derived from it, such as overdue and due-soon
     * bills, the same due-date order.
     */
    fun activeBills(): List<Bill> =
        data.bills.filter { it.status == BillStatus.ACTIVE }.sortedBy { it.nextDueDate }

    /** Active bills whose next due date has passed. */
    fun overdueBills(now: Long = DateUtil.now()): List<Bill> =
        activeBills().filter { RecurrenceEngine.daysBetween(now, it.nextDueDate) < 0 }

    /** Active bills due within [days] days. */
    fun dueSoon(days: Int, now: Long = DateUtil.now()): List<Bill> =
        activeBills().filter { RecurrenceEngine.daysBetween(now, it.nextDueDate) in 0..days }

    /** Every occurrence of every active bill that falls inside [start, end], soonest first. */
    fun occurrences(start: Long, end: Long): List<Occurrence> {
        val out = mutableListOf<Occurrence>()
        for (bill in activeBills()) {
            // The first due date is cut to the start of its day, so an occurrence is marked as the
            // current cycle when it falls on the same day, whatever its time.
            val first = DateUtil.startOfDay(bill.nextDueDate)
            for (date in RecurrenceEngine.occurrences(bill, start, end)) {
                out += Occurrence(bill, date, DateUtil.startOfDay(date) == first)
            }
        }
        // Sorting merges all bills into one timeline. sortedBy is stable, so occurrences on the
        // same date keep activeBills order.
        return out.sortedBy { it.date }
    }

    /** Sum converted to base currency of bills due up to [days] days ahead, plus a count that could not be converted. */
    fun upcomingTotal(days: Int, now: Long = DateUtil.now()): Pair<BigDecimal, Int> {
        val end = DateUtil.addDays(now, days.toLong())
        var total = BigDecimal.ZERO
        var unconverted = 0
        // The window starts at DateUtil.DISTANT_PAST, so it is bounded only by the end date.
        for (occurrence in occurrences(DateUtil.DISTANT_PAST, end)) {
            val bill = occurrence.bill
            // The current cycle counts only what is still unpaid; future cycles count in full.
            val value = if (occurrence.isCurrentCycle) bill.remainingThisCycle else bill.amount
            val converted = convert(value, bill.currency, base)
            // A bill whose currency has no rate raises the count instead of the total. For
            // example, two bills worth 100 each in base plus one without a rate give (200, 1).
            if (converted != null) total = total + converted else unconverted++
        }
        return total to unconverted
    }

    /** Rough monthly obligations across recurring bills, converted to base currency. */
    fun monthlyBillObligations(): Pair<BigDecimal, Int> {
        var total = BigDecimal.ZERO
        var unconverted = 0
        for (bill in activeBills()) {
            // One-off bills are skipped. Recurring ones are scaled to a monthly figure by
            // monthlyFactor using the MC math context.
            if (!bill.recurrence.isRecurring) continue
            val monthly = bill.amount.multiply(bill.recurrence.monthlyFactor, MC)
            val converted = convert(monthly, bill.currency, base)
            if (converted != null) total = total + converted else unconverted++
        }
        return total to unconverted
    }

    /**
     * Matching is by id: an existing id is replaced in place and a new one is appended. The title
     * uses the holding group's singular name.
     */
    fun upsertHolding(h: Holding) {
        if (data.holdings.any { it.id == h.id }) {
            commit(
                data.copy(holdings = data.holdings.map { if (it.id == h.id) h else it }),
                title = "${h.group.singular} edited", detail = h.name
            )
        } else {
            commit(
                data.copy(holdings = data.holdings + h),
                title = "${h.group.singular} added", detail = h.name
            )
        }
    }

    fun deleteHolding(id: String) {
        // An unknown id returns without committing.
        val old = holding(id) ?: return
        commit(
            data.copy(
                holdings = data.holdings.filterNot { it.id == id },
                // A bill that pointed at a deleted holding stands on its own rather than vanishing.
                bills = data.bills.map { if (it.linkedHoldingID == id) it.copy(linkedHoldingID = null) else it }
            ),
            title = "${old.group.singular} deleted", detail = old.name
        )
    }

    /**
     * A null owner means holdings of every owner in the group are returned.
     */
    fun holdingsIn(group: HoldingGroup, owner: OwnerScope? = null): List<Holding> =
        data.holdings.filter { it.group == group && (owner == null || it.owner == owner) }

    /** Bills that pay toward this account. */
    fun linkedBills(holdingID: String): List<Bill> = data.bills.filter { it.linkedHoldingID == holdingID }

    // --- Exchange rates ----------------------------------------------------------------------

    /** Value of one unit of [c] in the pivot currency. [ExchangeRate.PIVOT] is exactly 1. */
    fun pivotValue(c: CurrencyCode): BigDecimal? =
        if (c == ExchangeRate.PIVOT) BigDecimal.ONE else data.rates.firstOrNull { it.currency == c }?.pivotValue

    /** Epoch-millis the rate for [c] was last set, or null if it has never been set. */
    fun rateDate(c: CurrencyCode): Long? =
        data.rates.firstOrNull { it.currency == c }?.updatedAt

    /** Convert [amount] from one currency to another. Null when a rate is missing. */
    fun convert(amount: BigDecimal, from: CurrencyCode, to: CurrencyCode): BigDecimal? =
        MoneyMath.convert(amount, from, to, data.rates)

    /** Total [items] in the base currency. */
    fun total(items: List<Pair<BigDecimal, CurrencyCode>>): ConvertedTotal =
        MoneyMath.total(items, base, data.rates)

    /** Set what [currency] is worth in [base]. Stored as one relation to the pivot. */
    fun setRate(currency: CurrencyCode, valueInBase: BigDecimal, at: Long = DateUtil.now()) {
        // Rating the base currency against itself, or giving a zero or negative value, is ignored.
        if (currency == base || valueInBase.signum() <= 0) return
        // The stored figure is always a pivot value. If one pivot unit is worth 2 base, base is
        // stored as 0.5. Otherwise, if one base unit is worth 0.5 pivot and the currency is worth
        // 4 base, the currency is stored as 4 × 0.5 = 2.
        val newRates = if (currency == ExchangeRate.PIVOT) {
            // The pivot's own value is fixed, so the base currency is stored against it instead.
            storePivot(data.rates, base, BigDecimal.ONE.divSafe(valueInBase), at)
        } else {
            // If the base currency has no pivot value, the rate cannot be placed and nothing is
            // committed.
            val basePerPivot = pivotValue(base) ?: return
            storePivot(data.rates, currency, valueInBase.multiply(basePerPivot, MC), at)
        }
        // Rounding to 4 places affects only the detail text; the stored value keeps full
        // precision.
        commit(
            data.copy(rates = newRates),
            title = "Exchange rate updated",
            detail = "1 ${currency.name} = ${Fmt.plainAmount(valueInBase.roundedScale(4))} ${base.name}"
        )
    }

    /**
     * Replaces the entry for the currency where it stands, updating its time, or appends a new
     * one. A list with at most one entry per currency keeps that property.
     */
    private fun storePivot(rates: List<ExchangeRate>, currency: CurrencyCode, pivotValue: BigDecimal, at: Long): List<ExchangeRate> {
        val existing = rates.firstOrNull { it.currency == currency }
        return if (existing != null) {
            rates.map { if (it.currency == currency) it.copy(pivotValue = pivotValue, updatedAt = at) else it }
        } else {
            rates + ExchangeRate(currency = currency, pivotValue = pivotValue, updatedAt = at)
        }
    }

    /** Value of one unit of [c] in the base currency. For display. */
    fun rateInBase(c: CurrencyCode): BigDecimal? =
        convert(BigDecimal.ONE, c, base)

    /** Date of the rate between [c] and the base currency. */
    fun pairDate(c: CurrencyCode): Long? =
        MoneyMath.rateDate(c, base, data.rates)

    /*
     * A view model that holds the wealth data and derives figures from it. Each edit builds a changed
     * copy of the current data and passes it to commit with an action label and a detail text. Amounts
     * are converted through MoneyMath using the data's own rates, and anything without a usable rate
     * is counted separately rather than added to a total. Monthly snapshots store net worth per month
     * and currency. netWorthTrend merges them with a live summary, and monthlyChange compares its last
     * two points.
     */
    // ---- Rates ---------------------------------------------------------------

    fun removeRate(c: CurrencyCode) {
        // Drops every entry for c, so any duplicate entries for that currency go as well.
        val item = data.rates.filterNot { it.currency == c }
        commit(data.copy(rates = item), "Exchange rate removed", c.name)
    }

    fun getCurrenciesInUse(): List<CurrencyCode> {
        // The set collapses repeats across all five lists. The base currency is then removed and
        // the rest sorted by enum name. For example, USD bills and EUR goals with a EUR base give
        // [USD].
        val currencies = mutableSetOf<CurrencyCode>()
        data.bills.forEach { currencies.add(it.currency) }
        data.holdings.forEach { currencies.add(it.currency) }
        data.goals.forEach { currencies.add(it.currency) }
        data.cashFlow.forEach { currencies.add(it.currency) }
        data.transactions.forEach { currencies.add(it.currency) }
        currencies.remove(base)
        return currencies.sortedBy { it.name }
    }

    // ---- Summary -------------------------------------------------------------

    fun summary(owner: OwnerScope? = null, source: WealthData = data): WealthSummary {
        // Totals use the base currency of source, not necessarily of the current data, which lets
        // recordSnapshot summarise data before it is committed.
        val target = source.settings.baseCurrency
        val snapshot = WealthSummary(target)
        val rates = source.rates

        for (h in source.holdings) {
            // A null owner includes every holding.
            if (owner != null && h.owner != owner) continue
            val v = convertWith(source, h.ownedValue, h.currency, target)
            // A holding that cannot be converted goes to unconverted and adds to no total.
            if (v == null) {
                snapshot.unconverted.add(h)
                continue
            }
            if (h.currency != target) {
                snapshot.convertedFrom.add(h.currency)
                val dated = MoneyMath.rateDate(h.currency, target, rates)
                // oldestRateDate keeps the earliest rate date among converted holdings, so a
                // caller can show how old the oldest rate used is.
                if (dated != null) {
                    val cur = snapshot.oldestRateDate
                    snapshot.oldestRateDate = if (cur != null) minOf(cur, dated) else dated
                }
            }
            // Each holding adds to exactly one group total. Assets also feed their kind's
            // allocation bucket and, for CASH, the cash total. All investments share the
            // INVESTMENTS bucket.
            when (h.group) {
                HoldingGroup.ASSET -> {
                    snapshot.physicalAssets = snapshot.physicalAssets.add(v)
                    snapshot.allocation[h.kind.allocation] =
                        (snapshot.allocation[h.kind.allocation] ?: BigDecimal.ZERO).add(v)
                    if (h.kind == HoldingKind.CASH) snapshot.cash = snapshot.cash.add(v)
                }
                HoldingGroup.INVESTMENT -> {
                    snapshot.investments = snapshot.investments.add(v)
                    snapshot.allocation[AllocationBucket.INVESTMENTS] =
                        (snapshot.allocation[AllocationBucket.INVESTMENTS] ?: BigDecimal.ZERO).add(v)
                }
                HoldingGroup.LIABILITY -> snapshot.liabilities = snapshot.liabilities.add(v)
                HoldingGroup.RECEIVABLE -> snapshot.receivables = snapshot.receivables.add(v)
            }
            // Liquidity depends on kind alone, so a liquid kind adds here whatever its group.
            if (h.kind.isLiquid) snapshot.liquid = snapshot.liquid.add(v)
        }
        return snapshot
    }

    private fun convertWith(in_: WealthData, amount: BigDecimal, from: CurrencyCode, to: CurrencyCode): BigDecimal? {
        return MoneyMath.convert(amount, from, to, in_.rates)
    }

    // ---- Snapshots -----------------------------------------------------------

    // Updates this month's snapshot in the base currency, or appends a new one.
    private fun recordSnapshot(d: WealthData, now: Long = DateUtil.now()): WealthData {
        // With no holdings the data is returned unchanged and no snapshot is written.
        if (d.holdings.isEmpty()) return d
        val month = DateUtil.monthStart(now)
        val net = summary(source = d).netWorth
        val base = d.settings.baseCurrency
        val updated: List<NetWorthSnapshot>
        // Matching on month and base currency means a change of base currency appends a new entry
        // and keeps the old-currency one.
        if (d.snapshots.any { it.month == month && it.currency == base }) {
            updated = d.snapshots.map {
                if (it.month == month && it.currency == base) it.copy(value = net) else it
            }
        } else {
            updated = d.snapshots + NetWorthSnapshot(month = month, value = net, currency = base)
        }
        return d.copy(snapshots = updated)
    }

    fun netWorthTrend(months: Int = 12, now: Long = DateUtil.now()): List<TrendPoint> {
        val thisMonth = DateUtil.monthStart(now)
        val snaps = mutableMapOf<Long, BigDecimal>()
        for (s in data.snapshots) {
            // Unconvertible snapshots are skipped. If two snapshots share a month, the later one
            // in the list wins.
            val v = convert(s.value, s.currency, base)
            if (v != null) snaps[s.month] = v
        }
        // The live net worth always replaces any stored value for the current month.
        snaps[thisMonth] = summary().netWorth
        // Future months are dropped, the rest sorted by month start, and only the newest kept. For
        // example, 14 points with months = 12 keep the last 12.
        return snaps.filter { it.key <= thisMonth }
            .toSortedMap()
            .entries.toList()
            .takeLast(months)
            .map { TrendPoint(it.key, it.value.toDouble()) }
    }

    // Relative change between the last two trend points.
    fun monthlyChange(now: Long = DateUtil.now()): Double? {
        val trend = netWorthTrend(now = now)
        if (trend.size < 2) return null
        val previous = trend[trend.size - 2].value
        // A zero base month would divide by zero. Dividing by its absolute value keeps the sign
        // meaning up: moving from -200 to -100 gives +0.5.
        if (previous == 0.0) return null
        return (trend.last().value - previous) / kotlin.math.abs(previous)
    }

    // ---- Goals ---------------------------------------------------------------

    fun upsertGoal(g: Goal) {
        if (data.goals.any { it.id == g.id }) {
            val item = data.goals.map { if (it.id == g.id) g else it }
            commit(data.copy(goals = item), "Goal edited", g.name)
        } else {
            commit(data.copy(goals = data.goals + g), "Goal added", g.name)
        }
    }

    fun contribute(goalID: String, amount: BigDecimal) {
        // Zero is ignored, and negative amounts withdraw.
        if (amount.signum() == 0) return
        val g = goal(goalID) ?: return
        // Clamped at zero: saved 50 with amount -80 gives 0, not -30.
        val saved = maxOf(g.saved.add(amount), BigDecimal.ZERO)
        val updated = g.copy(saved = saved)
        commit(
            data.copy(goals = data.goals.map { if (it.id == goalID) updated else it }),
            "Goal contribution", "${g.name} \u00b7 ${Fmt.money(amount, g.currency)}",
        )
    }

    fun deleteGoal(id: String) {
        // An unknown id does nothing, and nothing is committed.
        val g = goal(id) ?: return
        commit(
            data.copy(goals = data.goals.filterNot { it.id == id }),
            "Goal deleted", g.name,
        )
    }

    // ---- Cash flow / bills ---------------------------------------------------

    fun upsertCashFlow(item: CashFlowItem) {
        val direction = item.direction.label
        if (data.cashFlow.any { it.id == item.id }) {
            val cf = data.cashFlow.map { if (it.id == item.id) item else it }
            commit(data.copy(cashFlow = cf), "$direction edited", item.name)
        } else {
            commit(data.copy(cashFlow = data.cashFlow + item), "$direction added", item.name)
        }
    }

    fun deleteCashFlow(id: String) {
        val item = data.cashFlow.firstOrNull { it.id == id } ?: return
        commit(
            data.copy(cashFlow = data.cashFlow.filterNot { it.id == id }),
            "${item.direction.label} deleted", item.name,
        )
    }

    fun cashFlowSummary(now: Long = DateUtil.now()): CashFlowSummary {
        val s = CashFlowSummary(base)
        for (item in data.cashFlow) {
            // One-time items count only in the month of their date. Recurring items are scaled to
            // a monthly amount by monthlyFactor.
            if (item.frequency == CashFlowFrequency.ONE_TIME && !DateUtil.sameMonth(item.date, now)) continue
            val amount = item.amount.multiply(item.frequency.monthlyFactor, MC)
            val converted = convert(amount, item.currency, base)
            // Items without a rate are counted, not summed.
            if (converted == null) { s.unconvertedCount += 1; continue }
            if (item.direction == CashFlowDirection.INCOME) s.income = s.income.add(converted)
            else s.otherExpenses = s.otherExpenses.add(converted)
        }
        // monthlyBillObligations returns the bill total and its own count of unconvertible bills,
        // which is added to the cash flow count.
        val (bills, count) = monthlyBillObligations()
        s.bills = bills
        s.unconvertedCount += count
        return s
    }

    /*
     * Keeps the receipt vault and the SMS import flow for one account as a view model, with every
     * change built as a copy of `data` and applied through `commit`. Imported files are read fully
     * into memory, size-checked, hashed and then sealed with the account's "vault" codec, or written
     * unsealed in plain mode, under a random name. Deletion and clearing wipe the stored files first,
     * then drop the entries and clear any transaction or payment `receiptDocID` pointing at them. SMS
     * drafts are applied one by one to a working copy and committed once at the end, together with the
     * monthly usage count.
     */
    // ── Documents (receipt vault) ────────────────────────────────────────────────

    /**
     * Import a receipt/document into the vault. Rejects files over 25 MB, records a
     * SHA-256 of the raw bytes on the entry, then stores it sealed (or as-is in plain mode).
     */
    fun importDocument(
        uri: Uri,
        title: String,
        category: DocumentCategory,
        linkedBillID: String?,
    ): Boolean {
        val resolver = getApplication<Application>().contentResolver
        return runCatching {
            var name = "Document"
            var size = -1L
            // Either column may be missing: the name then stays "Document", and the size stays -1,
            // which skips the early limit check below.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) {
                    name = c.getString(0) ?: name
                    if (!c.isNull(1)) size = c.getLong(1)
                } }
            // 25 MB limit
            if (size > 26_214_400L) { showToast("That file is over 25 MB. Choose a smaller one.", ToastKind.WARNING); return false }
            // An unknown type is stored as an empty string rather than null.
            val mime = resolver.getType(uri) ?: ""
            vaultDir.mkdirs()
            val ext = name.substringAfterLast('.', "")
            val bytes = resolver.openInputStream(uri)!!.use { s ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = s.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                    // Provider sizes can be absent or wrong, so the limit is checked again on the
                    // bytes actually read. The check runs after each 64 KB chunk, so at most one
                    // chunk past 26,214,400 bytes is buffered before the import stops; `return
                    // false` leaves the whole function and `use` still closes the stream.
                    if (out.size() > 26_214_400L) { showToast("That file is over 25 MB. Choose a smaller one.", ToastKind.WARNING); return false }
                }
                out.toByteArray()
            }
            // Any exception from sealing, including a failed read-back check, is caught by
            // `runCatching`, so the entry is never committed and the call returns false.
            val stored = sealToVault(bytes, ext)
            val doc = VaultDocument(
                title = title.ifEmpty { name.substringBeforeLast('.') },
                category = category,
                originalFileName = name,
                storedFileName = stored,
                sizeBytes = bytes.size.toLong(),
                mimeType = mime,
                linkedBillID = linkedBillID,
                sha256 = ReceiptFiles.sha256(bytes),
            )
            // The default title drops only the last extension, so "scan.2024.pdf" becomes
            // "scan.2024".
            commit(data.copy(documents = data.documents + doc), "Document added", doc.title)
            true
        }.getOrDefault(false)
    }

    /** Encrypt bytes into the vault under a fresh random name and return it. */
    private fun sealToVault(bytes: ByteArray, ext: String): String {
        vaultDir.mkdirs()
        // The returned name holds only the original extension; in sealed mode ".enc" is appended
        // on disk, and `storedFiles` checks for both forms.
        val stored = UUID.randomUUID().toString() + if (ext.isEmpty()) "" else ".$ext"
        if (plainMode) { SafeFile.writeBytes(File(vaultDir, stored), bytes); return stored }
        val k = codecFor(accountID, "vault")
        val out = File(vaultDir, stored + ".enc")
        val sealed = k.sealBytes(bytes)
        SafeFile.writeBytes(out, sealed)
        // Read back immediately to confirm the seal is good before claiming success.
        val back = k.openBytes(out.readBytes())
        // Throwing here rather than returning lets `importDocument` report failure without
        // recording the entry.
        if (!back.contentEquals(bytes)) throw IllegalStateException("Vault check failed")
        return stored
    }

    fun updateDocument(doc: VaultDocument) {
        // Unknown ids are ignored, and a match is replaced in place so list order is kept.
        if (data.documents.none { it.id == doc.id }) return
        val list = data.documents.map { if (it.id == doc.id) doc else it }
        commit(data.copy(documents = list), "Document edited", doc.title)
    }

    /** Delete a document: securely wipe its stored files and detach references. */
    fun deleteDocument(id: String) {
        val doc = data.documents.firstOrNull { it.id == id } ?: return
        // Files are wiped before the entry is removed, so a stored file never outlives its entry
        // through this path.
        for (f in storedFiles(doc)) SecureDelete.file(f)
        val docs = data.documents.filterNot { it.id == id }
        // Receipt links are cleared rather than the records removed, so transactions and payments
        // survive without a reference to a missing document.
        val txns = data.transactions.map { if (it.receiptDocID == id) it.copy(receiptDocID = null) else it }
        val pays = data.payments.map { if (it.receiptDocID == id) it.copy(receiptDocID = null) else it }
        commit(data.copy(documents = docs, transactions = txns, payments = pays), "Document deleted", doc.title)
        logEvent(SecurityEventKind.DOCUMENT_DELETED)
    }

    /** Wipe the entire vault and detach all receipt references. */
    fun clearVault() {
        SecureDelete.tree(vaultDir)
        val txns = data.transactions.map { if (it.receiptDocID != null) it.copy(receiptDocID = null) else it }
        val pays = data.payments.map { if (it.receiptDocID != null) it.copy(receiptDocID = null) else it }
        commit(data.copy(documents = emptyList(), transactions = txns, payments = pays), "Vault cleared", "All documents removed")
        logEvent(SecurityEventKind.VAULT_CLEARED)
    }

    private fun storedFiles(doc: VaultDocument): List<File> {
        if (doc.storedFileName.isEmpty()) return emptyList()
        // Both the sealed and the plain name are checked, and only existing files are returned, so
        // an empty list means nothing is on disk.
        return listOf(File(vaultDir, doc.storedFileName + ".enc"), File(vaultDir, doc.storedFileName))
            .filter { it.exists() }
    }

    /** True when a stored file for this document is still on disk. */
    fun hasFile(doc: VaultDocument): Boolean = storedFiles(doc).isNotEmpty()

    /**
     * Decrypt a document into a fresh folder under the opened-documents directory and
     * return the copy, or null when there is no stored file or it cannot be opened.
     */
    fun openableCopy(doc: VaultDocument): File? = runCatching {
        val files = storedFiles(doc)
        // A sealed copy is preferred; the plain file is read only when no ".enc" file exists, and
        // with neither the function returns null.
        val f = files.firstOrNull { it.name.endsWith(".enc") }
        val plain = if (f == null) files.firstOrNull()?.readBytes() ?: return null
                    else codecFor(accountID, "vault").openBytes(f.readBytes())
        // Characters outside letters, digits, dot, underscore, space and hyphen become
        // underscores, so "bill/06?.pdf" becomes "bill_06_.pdf"; a name that is blank, such as "
        // ", becomes "document".
        val safe = doc.originalFileName.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "document" }
        // A fresh UUID folder for each call keeps two copies with the same file name from
        // overwriting each other.
        val dir = File(openDir, UUID.randomUUID().toString()).also { it.mkdirs() }
        File(dir, safe).also { it.writeBytes(plain) }
    }.getOrNull()

    /** Wipe any transient opened-document copies. */
    fun cleanOpenedCopies() {
        // Failures are swallowed so cleanup never throws to the caller.
        runCatching { SecureDelete.tree(openDir) }
    }

    fun documentsFor(billID: String): List<VaultDocument> =
        data.documents.filter { it.linkedBillID == billID }

    fun document(id: String?): VaultDocument? =
        if (id == null) null else data.documents.firstOrNull { it.id == id }

    // ── SMS import ───────────────────────────────────────────────────────────────

    val smsConsentGiven: Boolean
        get() = data.settings.smsConsentAt != null

    fun giveSmsConsent() {
        // Repeat calls keep the first consent time.
        if (smsConsentGiven) return
        commit(
            data.copy(settings = data.settings.copy(smsConsentAt = DateUtil.now())),
            "SMS import consent given",
            "Paste and share, read on this phone",
        )
    }

    fun withdrawSmsConsent() {
        if (!smsConsentGiven) return
        // A pending shared text is dropped on withdrawal, so nothing queued can be imported
        // without consent.
        smsPendingText = null
        commit(
            data.copy(settings = data.settings.copy(smsConsentAt = null)),
            "SMS import consent withdrawn",
            "Imported records are kept",
        )
    }

    val smsUsedThisMonth: Int
        get() = SmsImport.usedThisMonth(data.settings, DateUtil.now(), DateUtil.zone)

    val smsLeftThisMonth: Int?
        get() = SmsImport.left(data.settings, paidActive, DateUtil.now(), DateUtil.zone)

    val receiptsUsedThisMonth: Int
        get() = ReceiptFiles.receiptsThisMonth(data.documents, DateUtil.now())

    fun smsDrafts(text: String): List<SmsDraft> =
        SmsImport.drafts(text, data, DateUtil.zone)

    /**
     * Save the drafts that record something. Returns the number of messages saved,
     * 0 without consent or when nothing was saved, and null when the monthly quota
     * would be exceeded.
     */
    fun saveSmsDrafts(drafts: List<SmsDraft>): Int? {
        // The quota check counts drafts, not saved messages: with 3 left and 4 drafts that save
        // something, null is returned before anything is written. A null `left` puts no cap on the
        // count.
        if (!smsConsentGiven) return 0
        val toSave = drafts.filter { it.savesSomething }
        val left = smsLeftThisMonth
        if (left != null && toSave.size > left) return null
        val zone = DateUtil.zone
        var working = data
        var billsChanged = false
        var saved = 0
        for (original in toSave) {
            var draft = original
            var savedAny = false
            // A draft marked as a bill payment is expected to carry an amount and a date; the `!!`
            // below throws if either is missing.
            if (draft.recordAsBillPayment && draft.billMatchID != null) {
                val bill = working.bills.firstOrNull { it.id == draft.billMatchID }
                val result = if (bill != null) {
                    val amount = draft.amount!!
                    val date = draft.date!!
                    LedgerOps.recordPayment(
                        working,
                        bill.id,
                        amount,
                        date,
                        SmsImport.isPartial(bill, amount),
                        SmsImport.methodFor(draft),
                        draft.parsed?.reference ?: "",
                        SmsImport.notesFor(draft),
                    )
                } else {
                    null
                }
                if (result != null) {
                    working = result.data
                    billsChanged = true
                    savedAny = true
                } else {
                    // No matching bill: fall back to saving the message as transactions only.
                    draft = draft.copy(recordAsBillPayment = false)
                }
            }
            for (txn in SmsImport.transactionsFor(draft, zone)) {
                val result = LedgerOps.addTransaction(working, txn)
                if (result != null) {
                    working = result.data
                    savedAny = true
                }
            }
            // A message counts once if its payment or any of its transactions was recorded, even
            // when others were refused.
            if (savedAny) saved++
        }
        if (saved == 0) return 0
        // Only the number of saved messages is added to the monthly SMS count; `billsChanged`
        // tells `commit` whether any bill payment was recorded.
        commit(
            working.copy(settings = SmsImport.countSaved(working.settings, saved, DateUtil.now(), zone)),
            "Imported from SMS",
            if (saved == 1) "1 message" else "$saved messages",
            billsChanged,
        )
        return saved
    }

    /*
     * Runs the receipt import flow for a view model, from choosing a file to saving it. A chosen file
     * is read, hashed with SHA-256 and checked against stored documents on the IO dispatcher, then
     * rendered and parsed into a draft that the screen observes through receiptImport. An optional AI
     * read can replace that draft, but only while the same import is still showing. Saving runs cap,
     * amount and ReceiptSave checks, seals the bytes to the vault, applies the plan and commits it.
     * receiptBusy keeps reads from overlapping, and receiptImport is cleared only by cancel or a
     * successful save.
     */
    // ---- receipts ----

    /** Receipts left under the monthly cap. They reset on the 1st; paid plans are uncapped. */
    val receiptsLeftThisMonth: Int get() =
        (20 - ReceiptFiles.receiptsThisMonth(data.documents, DateUtil.now())).coerceAtLeast(0)

    /**
     * Paid plans skip the cap. Otherwise receiptsLeftThisMonth is clamped at zero, so 23 receipts
     * this month gives 20 - 23 = -3, which becomes 0; the warning then shows and true is returned.
     * It is checked both when an import starts and again at save, and each call recounts the
     * stored documents.
     */
    private fun receiptCapReached(): Boolean {
        if (paidActive) return false
        if (receiptsLeftThisMonth > 0) return false
        showToast(
            "You've stored 20 receipts this month. " +
            "Free receipts reset on the 1st.",
            ToastKind.WARNING,
        )
        return true
    }

    /**
     * Take in a file the user chose ([uri]) and read it on the device.
     *
     * [readReceiptWithAI] can add suggestions afterwards. Either way every value still needs to be
     * confirmed by the user.
     */
    fun beginReceiptImport(uri: Uri, billID: String? = null, onReady: () -> Unit) {
        // The busy flag is set before the coroutine starts, so a second tap during the read is
        // ignored.
        if (receiptBusy || receiptCapReached()) return
        val ctx = getApplication<Application>()
        receiptBusy = true
        viewModelScope.launch {
            // IO-thread exceptions are expected failure modes, not crashes.
            @Suppress("TooGenericExceptionCaught")
            val outcome: Any? = try {
                // Anything thrown inside this block is caught and replaced by the fallback message
                // string. A file that is empty, too large, of another type or unreadable comes back
                // as its check's message, so the when below only ever sees a ReceiptImport or a
                // String.
                withContext(Dispatchers.IO) { receiptImport(ctx, uri, this@WealthStore, billID) }
            } catch (t: Throwable) {
                "PesaOS couldn't open that file. Try saving it again and re-importing."
            }
            // Cleared on both the success path and the failure path, once the IO work has
            // returned.
            receiptBusy = false
            when (outcome) {
                is ReceiptImport -> {
                    receiptImport = outcome
                    // Duplicates are never parsed and always carry the empty draft, so this hint
                    // is shown only for new files where parsing found nothing.
                    if (outcome.duplicateOf == null && !outcome.draft.foundAnything) {
                        showToast(
                            "Nothing could be read automatically. Fill in the values yourself.",
                            ToastKind.INFO,
                        )
                    }
                    // Called only when an import was produced, so the caller moves on only with a
                    // receipt in hand.
                    onReady()
                }
                is String -> showToast(outcome, ToastKind.WARNING)
            }
        }
    }

    /** Render, recognize and parse one file. Returns a user-facing string when the file can't be read. */
    internal suspend fun build(
        ctx: Context,
        bytes: ByteArray,
        name: String,
        mime: String,
        ext: String,
        sha: String,
        duplicate: VaultDocument?,
        billID: String?,
    ): Any {
        val preview = ReceiptReader.render(ctx, bytes, mime)
        // No rendered pages means there is nothing to recognize or preview. The message is
        // returned rather than thrown, and the caller shows it as a warning.
        if (preview.pages.isEmpty()) {
            return "That file couldn't be read. It may be damaged or password-protected."
        }

        // Parsing only ever works on TEXT. A duplicate imports no values, so it is never read.
        val reading =
            if (duplicate != null) { ReceiptDraft.EMPTY }
            else {
                @Suppress("TooGenericExceptionCaught")
                val text = try { ReceiptReader.recognize(preview) } catch (t: Throwable) { "" }
                val draft = ReceiptParser.parse(text)
                // The PHONE source is set only when parsing found values; an empty draft keeps its
                // default source.
                if (draft.foundAnything) draft.copy(source = ReadSource.PHONE) else draft
            }

        return ReceiptImport(
            bytes, name, mime, ext, sha,
            preview,
            reading, duplicate, billID,
        )
    }

    /**
     * Optional: let the AI read the receipt's preview image. Needs an internet connection.
     * The result only ever PRE-FILLS; every value is still confirmed by a human.
     */
    fun readReceiptWithAI() {
        val current = receiptImport ?: return
        if (receiptBusy) return
        val ctx = getApplication<Application>()
        // The connection check comes before the preview check, so an offline user always gets the
        // offline warning.
        if (!ReceiptAI.isOnline(ctx)) {
            showToast(
                "Read with AI needs an internet connection. Reading on the phone still works offline.",
                ToastKind.WARNING,
            )
            return
        }
        val preview = current.preview ?: return
        receiptBusy = true
        viewModelScope.launch {
            @Suppress("TooGenericExceptionCaught")
            val result = try { ReceiptAI.read(ctx, preview) }
                catch (t: Throwable) { AIReadResult.Failed("Read with AI didn't work this time. Your values are unchanged.") }
            receiptBusy = false
            // Only apply suggestions to the receipt still on screen.
            if (receiptImport?.id != current.id) return@launch
            when (result) {
                is AIReadResult.Ok -> {
                    // The new draft is applied to the import captured at launch, whose id was just
                    // confirmed to match the one on screen.
                    receiptImport = current.withDraft(result.draft)
                    showToast(
                        if (result.draft.foundAnything) "AI suggestions added. Check each value before saving."
                        else "AI couldn't find any values.",
                        ToastKind.INFO,
                    )
                }
                is AIReadResult.Failed -> showToast(result.message, ToastKind.WARNING)
            }
        }
    }

    /** Discard the import. Nothing was ever written, so nothing to revert. */
    fun cancelReceipt() { receiptImport = null }

    /**
     * Save the CONFIRMED receipt.
     *
     * The file is sealed BEFORE the link row is written, so a failed seal saves nothing.
     */
    fun confirmReceipt(
        title: String,
        date: Long,
        amount: BigDecimal,
        currency: CurrencyCode,
        target: ReceiptTarget,
        method: String,
        reference: String,
        notes: String,
    ): Boolean {
        // With no import on screen there is nothing to save and no toast is shown.
        val current = receiptImport ?: return false

        if (current.duplicateOf != null) {
            showToast("This file is already in your vault.", ToastKind.WARNING)
            return false
        }
        // No value means no link. No link means no file. We never save a document claiming a
        // payment the user did not confirm.
        if (!amount.isPositive) {
            showToast("Enter the total before saving.", ToastKind.WARNING)
            return false
        }
        // Rechecked because the cap may have been reached since the import began.
        if (receiptCapReached()) return false

        // Validated in ReceiptSave.
        when (val problem = ReceiptSave.check(data, current.sha256, amount, currency, target)) {
            // A null problem means the values passed validation. Every other case shows its own
            // warning and returns before any file is written.
            null -> Unit
            ReceiptSaveProblem.Duplicate -> {
                showToast("This file is already in your vault.", ToastKind.WARNING); return false
            }
            ReceiptSaveProblem.NoAmount -> {
                showToast("Enter the total before saving.", ToastKind.WARNING); return false
            }
            ReceiptSaveProblem.InactiveBill -> {
                showToast("Choose an active bill.", ToastKind.WARNING); return false
            }
            is ReceiptSaveProblem.CurrencyMismatch -> {
                showToast(
                    "${problem.billName} is billed in ${problem.billCurrency.name}. " +
                        "Change the currency or save this as an expense.",
                    ToastKind.WARNING,
                )
                return false
            }
        }

        // ---- seal the bytes to the vault ----
        // Any failure here is told to the user and nothing is saved.
        @Suppress("TooGenericExceptionCaught")
        return try {
            // Sealing comes first, so if it throws, the catch reports the failure and no link row
            // is written.
            val sealName = sealToVault(current.bytes, current.ext)
            val plan = ReceiptSave.apply(
                data,
                ReceiptFileInfo(current.fileName, current.mime, current.bytes.size.toLong(), current.sha256),
                sealName,
                title, date, amount, currency,
                target, method, reference, notes,
            )
            // A null plan means the data was not changed. The sealed file is then removed under
            // both its .enc name and its bare name, whichever exists.
            if (plan == null) {
                // Drop the file we wrote.
                listOf(File(vaultDir, "$sealName.enc"), File(vaultDir, sealName))
                    .filter { it.exists() }.forEach { SecureDelete.file(it) }
                showToast("That couldn't be saved. Check the values and try again.", ToastKind.WARNING)
                return false
            }

            // billsChanged is true only for bill payments; expense receipts leave bills untouched.
            commit(
                newData = plan.data,
                title = "Receipt saved",
                detail = "${plan.action} · ${plan.detail}",
                // A receipt settles a bill when it is a bill payment.
                billsChanged = target is ReceiptTarget.BillPayment,
            )
            // The import is cleared only after the commit, so a failure before this line keeps the
            // user's values on screen.
            cancelReceipt()
            showToast(
                if (target is ReceiptTarget.BillPayment) "Payment recorded with its receipt."
                else "Expense saved with its receipt.",
                ToastKind.SUCCESS,
            )
            true
        } catch (t: Throwable) {
            showToast("The receipt couldn't be stored safely. Nothing was saved.", ToastKind.WARNING)
            false
        }
    }

    /*
     * Part of an AndroidViewModel that turns the stored financial data into four outputs: an export
     * file written through the content resolver, a health score, a list of insight cards, and the
     * first settings saved at onboarding. The score and the insights both read from summary(),
     * cashFlowSummary(now) and overdueBills(now), so passing the same now to both keeps them
     * consistent. Export and onboarding change state through commit and replaceData, and export
     * reports its result with a toast.
     */
    // MARK: - Reporting

    /**
     * Write an export file on an IO thread and record an entry on success.
     * Returns true when the file was written.
     */
    suspend fun writeExport(uri: Uri, req: ExportRequest): Boolean {
        // The data is read before the thread switch, so the package built on the IO dispatcher
        // reflects the state at the moment of the call.
        val data = this.data
        val now = DateUtil.now()
        val context = getApplication<Application>()
        // Anything thrown while building or writing the package turns into false instead of
        // propagating, so the caller always gets a Boolean.
        val ok = try {
            // openOutputStream can return null, which yields false. use closes the stream after
            // the write.
            withContext(Dispatchers.IO) { writeExportOk(context, uri, req, data, now) }
        } catch (t: Throwable) {
            false
        }
        if (ok) {
            // Types are sorted by label, so the same selection always produces the same detail
            // text whatever order the user picked them in.
            commit(
                this.data,
                "Data exported",
                "${req.format.label} · ${req.types.sortedBy { it.label }.joinToString(", ") { it.label }}"
            )
            showToast("Export saved.", ToastKind.SUCCESS)
        } else {
            showToast("The export couldn't be written. Try another location.", ToastKind.WARNING)
        }
        return ok
    }

    // MARK: - Health score

    fun healthScore(now: Long = DateUtil.now()): Int {
        val summary = summary()
        val cashFlow = cashFlowSummary(now)

        // Liquidity: months of spending covered, capped at 6.
        var score = 0.0
        // Months of cover is liquid divided by monthly outflow. With no outflow it counts as a
        // full 6. Example: liquid 9000 and outflow 3000 give 3 months, so 35 × 0.5 = 17.5 points.
        val months = if (cashFlow.outflow.toDouble() > 0) summary.liquid.toDouble() / cashFlow.outflow.toDouble() else 6.0
        score += 35 * min(months / 6.0, 1.0)

        // Debt ratio: 0% -> full, >=60% -> none.
        val debtRatio = if (summary.totalAssets.toDouble() > 0) {
            // When there are no assets, any liability gives a ratio of 1.0, and no liabilities
            // gives 0.0.
            summary.liabilities.toDouble() / summary.totalAssets.toDouble()
        } else if (summary.liabilities.signum() > 0) 1.0 else 0.0
        // Example: liabilities 30 against assets 100 give a ratio of 0.3, so 30 × (1 − 0.5) = 15
        // points. Ratios of 0.6 and above score 0. Each overdue bill then removes 5 of the next 15
        // points, with a floor of 0.
        score += 30 * (1 - min(debtRatio / 0.6, 1.0))

        // Obligations paid: fewer overdue bills is better.
        score += max(0, 15 - overdueBills(now).size * 5)

        // Goal progress.
        val goalAverage = if (goals.isEmpty()) 0.5 else goals.sumOf { it.progress } / goals.size
        // With no goals, goalAverage is a neutral 0.5, which adds 5 points.
        score += 10 * goalAverage

        // Savings rate: positive surplus is good.
        val savingsRate = if (cashFlow.income.toDouble() > 0) cashFlow.surplus.toDouble() / cashFlow.income.toDouble() else 0.0
        // A savings rate of 20% or more earns all 10 points, and a negative rate earns 0. Example:
        // a surplus of 500 on income of 5000 gives 0.1, so 5 points.
        score += 10 * min(max(savingsRate / 0.2, 0.0), 1.0)

        // The weights add up to 100, and the sum is rounded to the nearest whole number.
        return Math.round(score).toInt()
    }

    // MARK: - Insights

    fun insights(now: Long = DateUtil.now()): List<Insight> {
        val list = mutableListOf<Insight>()
        val s = summary()
        val cf = cashFlowSummary(now)
        val overdue = overdueBills(now)
        // Only the amount, the first element of the pair, is used here.
        val upcoming = upcomingTotal(30, now).first

        if (overdue.isNotEmpty()) {
            // Remaining amounts are totalled in the base currency. t.missing counts bills that
            // couldn't be converted and are left out of the figure.
            val t = total(overdue.map { it.remainingThisCycle to it.currency })
            val note = if (t.missing > 0) " (plus ${t.missing} without an exchange rate)" else ""
            list.add(
                Insight(
                    "${overdue.size} overdue ${if (overdue.size == 1) "bill" else "bills"}",
                    "${Fmt.money(t.total, base)}$note is past due. Paying it now avoids late fees and keeps your health score up.",
                    InsightIcon.WARNING,
                    InsightLevel.RISK
                )
            )
        }

        if (upcoming.signum() > 0) {
            // Zero or negative liquid funds give a cover of 0, which is RISK. A cover of 2× or
            // more is GOOD and 1× is WATCH.
            val covered = if (s.liquid.signum() > 0) s.liquid.divSafe(upcoming).toDouble() else 0.0
            val level = if (covered >= 2) InsightLevel.GOOD else if (covered >= 1) InsightLevel.WATCH else InsightLevel.RISK
            list.add(
                Insight(
                    "Next 30 days: ${Fmt.money(upcoming, base, true)}",
                    if (covered >= 1) "Your cash and money market balances cover upcoming obligations ${Fmt.oneDecimal(covered)}×."
                    else "Upcoming obligations exceed your liquid cash. Consider moving funds before due dates.",
                    InsightIcon.CALENDAR,
                    level
                )
            )
        }

        if (cf.outflow.signum() > 0) {
            val months = s.liquid.divSafe(cf.outflow).toDouble()
            // The target is six times monthly outflow, the same six months the health score uses.
            val target = cf.outflow * bd(6)
            list.add(
                Insight(
                    "${Fmt.oneDecimal(months)} months of liquidity",
                    if (months >= 6) "You could cover more than six months of spending from liquid funds."
                    else "Aim for 6 months of spending (${Fmt.money(target, base, true)}) in accessible savings.",
                    InsightIcon.DROP,
                    if (months >= 6) InsightLevel.GOOD else if (months >= 3) InsightLevel.WATCH else InsightLevel.RISK
                )
            )
        }

        if (s.totalAssets.signum() > 0) {
            // Thresholds: below 0.3 is GOOD, below 0.5 is WATCH, and anything higher is RISK.
            val ratio = s.liabilities.divSafe(s.totalAssets).toDouble()
            list.add(
                Insight(
                    "Debt is ${Fmt.percent(ratio)} of assets",
                    if (ratio < 0.3) "A healthy level of borrowing relative to what you own."
                    else "Debt is high relative to assets. Prioritise high-interest balances first.",
                    InsightIcon.BANK,
                    if (ratio < 0.3) InsightLevel.GOOD else if (ratio < 0.5) InsightLevel.WATCH else InsightLevel.RISK
                )
            )

            // Concentration: largest single asset class above 60%.
            s.allocation.maxByOrNull { it.value }?.let { top ->
                val share = top.value.divSafe(s.totalAssets).toDouble()
                // The concentration card appears only when the largest allocation class is more
                // than 60% of total assets.
                if (share > 0.6) {
                    list.add(
                        Insight(
                            "${Fmt.percent(share)} in ${top.key.label.lowercase()}",
                            "Your wealth is concentrated and may be hard to access quickly. Diversifying can reduce risk.",
                            InsightIcon.PIE,
                            InsightLevel.WATCH
                        )
                    )
                }
            }
        }

        if (cf.income.signum() > 0) {
            // The rate can be negative, which switches the title and text to a shortfall. A rate
            // of 0.2 or more is GOOD.
            val rate = cf.surplus.divSafe(cf.income).toDouble()
            list.add(
                Insight(
                    if (rate >= 0) "Saving ${Fmt.percent(rate)} of income" else "Spending exceeds income",
                    if (rate >= 0) "After bills and expenses you keep ${Fmt.money(cf.surplus, base, true)} a month."
                              else "You are short by ${Fmt.money(cf.surplus.negate(), base, true)} a month.",
                    InsightIcon.TREND_UP,
                    if (rate >= 0.2) InsightLevel.GOOD else if (rate >= 0) InsightLevel.WATCH else InsightLevel.RISK
                )
            )
        }

        // The currency list includes liabilities, but the exposure sum below counts only
        // non-liability holdings. Holdings without a rate add zero.
        val foreignCurrencies = data.holdings.filter { it.currency != base }.map { it.currency }.toSet()
        if (foreignCurrencies.isNotEmpty()) {
            var fx = BigDecimal.ZERO
            for (h in data.holdings.filter { it.currency != base && it.group != HoldingGroup.LIABILITY }) {
                fx += convert(h.ownedValue, h.currency, base) ?: BigDecimal.ZERO
            }
            if (s.totalAssets.signum() > 0) {
                val share = fx.divSafe(s.totalAssets).toDouble()
                list.add(
                    Insight(
                        "${Fmt.percent(share)} held in foreign currency",
                        "Exposure to ${foreignCurrencies.map { it.name }.sorted().joinToString(", ")}. Values use your saved exchange rates.",
                        InsightIcon.CURRENCY,
                        InsightLevel.GOOD
                    )
                )
            }
        }

        // Distinct currencies of unconverted items are sorted, so each code is named once.
        if (s.unconverted.isNotEmpty()) {
            list.add(
                Insight(
                    "${s.unconverted.size} ${if (s.unconverted.size == 1) "item" else "items"} not counted",
                    "Add an exchange rate for ${s.unconverted.map { it.currency.name }.toSet().sorted().joinToString(", ")} to include them in your net worth.",
                    InsightIcon.QUESTION,
                    InsightLevel.WATCH
                )
            )
        }
        // Cards appear in the order the checks run, so overdue bills always come first when
        // present.
        return list
    }

    // MARK: - Onboarding

    fun completeOnboarding(name: String, currency: CurrencyCode, withSample: Boolean) {
        // The settings are saved before sample data or the commit entry, so either one runs with
        // the new base currency. An existing time zone is kept, and the default applies only when
        // none is set.
        replaceData(
            data.copy(
                settings = data.settings.copy(
                    userName = name, baseCurrency = currency, hasOnboarded = true,
                    timeZone = data.settings.timeZone ?: "Africa/Nairobi"
                )
            )
        )
        // When sample data is requested, loadSampleData runs in place of the "Account created"
        // entry.
        if (withSample) loadSampleData()
        else commit(data, "Account created", "Started with an empty dashboard")
    }

    /*
     * A view model that holds the household's wealth data and sends every change through commit. It
     * loads sample data, erases data while keeping other households' records, and reschedules bill
     * reminders. It also gives cloud sync a storage port for each household. The port reads and
     * updates data on the main thread and checks the active account at each step, so work for a
     * household that is no longer active stops. Vault files are written encrypted unless plainMode is
     * set, and reads fall back to an unencrypted copy.
     */
    /**** Sample data ****/

    fun loadSampleData(now: Long = DateUtil.now()) {
        val s = SampleData.make(now)
        var nd = data.copy(
            settings = data.settings.copy(monthlyBudget = bd(180_000)),
            bills = s.bills, payments = s.payments, holdings = s.holdings,
            goals = s.goals, cashFlow = s.cashFlow, documents = s.documents,
            rates = s.rates, snapshots = emptyList(), transactions = s.transactions,
            budgets = s.budgets,
        )
        // Backdated monthly net-worth history, scaled from the current net worth.
        val total = summary(source = nd).netWorth
        // Eleven factors, oldest month first; for a net worth of 1,000,000 the snapshots run from
        // 842,000 up to 976,000.
        val ratios = listOf(0.842, 0.851, 0.866, 0.872, 0.889, 0.897, 0.913, 0.921, 0.938, 0.951, 0.976)
        // Index 0 is dated 11 months back (-(11 - 0)) and index 10 one month back, so history ends
        // the month before now.
        val history = ratios.mapIndexed { i, r ->
            val date = DateUtil.addMonths(now, -(ratios.size - i).toLong())
            NetWorthSnapshot(
                month = DateUtil.monthStart(date),
                value = total.multiply(BigDecimal.valueOf(r), MC).roundedScale(0),
                currency = nd.settings.baseCurrency,
            )
        }
        // Snapshots are added after summary ran on nd with an empty snapshot list.
        nd = nd.copy(snapshots = history)
        commit(nd, "Sample data loaded", "Fictional household data", true)
    }

    fun eraseAllData() {
        SecureDelete.tree(vaultDir)
        logEvent(SecurityEventKind.DATA_ERASED)
        // Only accountID, schemaVersion and settings carry over.
        var fresh = WealthData(accountID = data.accountID, schemaVersion = data.schemaVersion,
            settings = data.settings)
        // Records and sharing entries of foreign households survive the erase.
        val keep = cloud?.foreignHouseholdKeys().orEmpty()
        if (keep.isNotEmpty()) {
            val codec = RecordCodec(json)
            // Kept records are re-added one at a time; a record that put rejects (null) is skipped
            // and the rest still go in.
            for (rec in codec.explode(data).filterKeys { it in keep }.values) {
                fresh = codec.put(fresh, rec.kind, rec.content) ?: continue
            }
            fresh = fresh.copy(sharing = data.sharing.filterKeys { it in keep })
        }
        commit(fresh, "All data erased", "Records removed", true)
    }

    /**** Reminders ****/

    fun rescheduleReminders() {
        // Signed out or with notifications off, an empty list is scheduled instead of the active
        // bills.
        val enabled = settings.notificationsEnabled && accountID != "signed-out"
        scheduler.reschedule(if (enabled) activeBills() else emptyList(),
            settings.reminderHour, settings.lockScreenDetails)
        if (notificationPrefs.reminderEmail) { syncEmailReminders() }
    }

    /**** Port for one household ****/

    /**
     * Each method works with the household fixed at construction, not with whatever account is
     * active later.
     */
    inner class PortFor(private val id: String) : LocalPort {
        // One vault directory per household; the id keeps only letters, digits, '-' and '_'.
        private val dir = File(app.filesDir, "Vault-" + id.filter {
            it.isLetterOrDigit() || it == '-' || it == '_' })
        /**
         * Throwing CancellationException makes the calling coroutine stop quietly once the active
         * account differs from this port's id.
         */
        private fun guard() { if (accountID != id) throw CancellationException("Account changed") }
        /**
         * Running on Main keeps reads in order with the UI thread's own changes to data.
         */
        override suspend fun read(): WealthData = withContext(Dispatchers.Main) {
            guard()
            data
        }
        /**
         * Edits the store's data set through [block] and saves it. The block's `null` vetoes the whole
         * edit, and an unchanged data set counts as "not applied" rather than a pointless
         * save-and-reschedule. Gates: the portfolio guard first, then `!saveBlocked`, then an open file.
         */
        override suspend fun update(block: (WealthData) -> WealthData?): Boolean = withContext(Dispatchers.Main) {
            guard()
            if (saveBlocked || dataFile == null) return@withContext false
            val result = block(data) ?: return@withContext false
            // Equality is by equals, so an equal copy returned by block counts as unchanged.
            if (result == data) return@withContext false
            // Assign the new data set before the save.
            replaceData(result)
            save(requestSync = false)
            // Reminders are rescheduled after the save, and true tells the caller that both ran.
            rescheduleReminders()
            true
        }
        /**
         * Any exception, or a name that VaultNames rejects, gives null.
         */
        override fun readFile(stored: String): ByteArray? = runCatching {
            if (!VaultNames.valid(stored)) null else {
                val enc = File(dir, "$stored.enc")
                if (enc.exists()) codecFor(id, "vault").openBytes(enc.readBytes())
                else File(dir, stored).takeIf { it.exists() }?.readBytes() // unencrypted copy
            }
        }.getOrNull()
        /**
         * The early return false leaves the whole function, because runCatching is inline.
         */
        override fun writeFile(stored: String, bytes: ByteArray): Boolean = runCatching {
            if (!VaultNames.valid(stored)) return false
            dir.mkdirs()
            // The plainMode setting at write time decides which of the two file names is written.
            if (plainMode) { SafeFile.writeBytes(File(dir, stored), bytes) }
            else { SafeFile.writeBytes(File(dir, "$stored.enc"),
                codecFor(id, "vault").sealBytes(bytes)) }
            true
        }.getOrDefault(false)
        /**
         * Both names are removed, whichever mode wrote the file.
         */
        override fun deleteFile(stored: String) {
            if (!VaultNames.valid(stored)) return
            // The encrypted file and any unencrypted copy.
            listOf(File(dir, "$stored.enc"), File(dir, stored))
                .filter { it.exists() }.forEach(SecureDelete::file)
        }
        override fun hasFile(stored: String) = VaultNames.valid(stored) &&
            (File(dir, "$stored.enc").exists() || File(dir, stored).exists())
        /** Shows the toast only when this portfolio is the account in view. */
        override fun notify(message: String, warning: Boolean) {
            viewModelScope.launch {
                // Checked after the coroutine starts, so a message from a household that was
                // switched away from in the meantime is dropped.
                if (accountID != id) return@launch
                showToast(message, if (warning) ToastKind.WARNING else ToastKind.INFO)
            }
        }
    }
}
