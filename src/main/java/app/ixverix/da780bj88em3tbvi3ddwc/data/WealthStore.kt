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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudRepository
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudStatus
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.InboxItem
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.NotificationPrefs
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.NotificationsApi
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SupabaseCloud
import app.ixverix.da780bj88em3tbvi3ddwc.security.AppLockManager
import app.ixverix.da780bj88em3tbvi3ddwc.security.KeystoreKeyProvider
import app.ixverix.da780bj88em3tbvi3ddwc.security.Sealed
import app.ixverix.da780bj88em3tbvi3ddwc.security.SealedCodec
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEvent
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityLog
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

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

    var cloud: CloudSync? = null
        private set
    private var cloudScope: CoroutineScope? = null
    internal lateinit var dataFile: DataFileStore
    private var notifyJob: Job? = null
    /**
     * Account id and new password from auth.onPasswordReset, held here until something consumes
     * them.
     */
    private var pendingRewrap: Pair<String, String>? = null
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
    private val billing: BillingGateway = DisabledBilling
    var plansRequested by mutableStateOf(false)
        private set
    var smsPendingText by mutableStateOf<String?>(null)
        private set
    var receiptImport by mutableStateOf<ReceiptImport?>(null)
        private set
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
}
