/*
 * A view model that holds the household's wealth data and sends every change through commit. It
 * loads sample data, erases data while keeping other households' records, and reschedules bill
 * reminders. It also gives cloud sync a storage port for each household. The port reads and
 * updates data on the main thread and checks the active account at each step, so work for a
 * household that is no longer active stops. Vault files are written encrypted unless plainMode is
 * set, and reads fall back to an unencrypted copy.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupHeader
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupPayload
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.LocalPort
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.RecordCodec
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.RestorePreview
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecureDelete
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind
import java.io.File
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WealthStore(private val app: Application) : AndroidViewModel(app) {

    private var cloud: CloudSync? = null
    private var plainMode = false
    private var accountID: String
    private val scheduler: ReminderScheduler

    /**** Sample data ****/

    fun loadSampleData(now: Long) {
        val s = SampleData.make(now)
        var nd = data.copy(
            settings = data.settings.copy(monthlyBudget = bd(180_000)),
            bills = s.bills, payments = s.payments, holdings = s.holdings,
            goals = s.goals, cashFlow = s.cashFlow, documents = s.documents,
            rates = s.rates, snapshots = emptyList(), transactions = s.transactions,
            categoryRules = emptyList(), budgets = s.budgets,
        )
        // Backdated monthly net-worth history, scaled from the current net worth.
        val total = summary(data = nd).netWorth
        // Eleven factors, oldest month first; for a net worth of 1,000,000 the snapshots run from
        // 842,000 up to 976,000.
        val ratios = listOf(0.842, 0.851, 0.866, 0.872, 0.889, 0.897, 0.913, 0.921, 0.938, 0.951, 0.976)
        // Index 0 is dated 11 months back (-(11 - 0)) and index 10 one month back, so history ends
        // the month before now.
        val history = ratios.mapIndexed { i, r ->
            val date = DateUtil.addMonths(now, -(ratios.size - i).toLong())
            NetWorthSnapshot(
                date = DateUtil.monthStart(date),
                amount = total.multiply(BigDecimal.valueOf(r), MC).roundedScale(0),
                currency = CurrencyCode.KES,
            )
        }
        // Snapshots are added after summary ran on nd with an empty snapshot list.
        nd = nd.copy(snapshots = history)
        commit(nd, "Sample data loaded", "Fictional household data", true)
    }

    fun eraseAllData() {
        SecureDelete.tree(vaultDir)
        logEvent(SecurityEventKind.DATA_ERASED)
        // Only accountID, schemaVersion and settings carry over, and the settings lose
        // displayNameCiphertext.
        var fresh = WealthData(accountID = data.accountID, schemaVersion = data.schemaVersion,
            settings = data.settings.copy(displayNameCiphertext = null))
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

    companion object {
        /**
         * A new random id each time the class is loaded, shared by every instance in the process.
         */
        val SESSION: String = UUID.randomUUID().toString()
    }

    /**** Port for one household ****/

    class OpenedBackup(
        val header: BackupHeader,
        val payload: BackupPayload,
        val preview: RestorePreview,
    )

    /**
     * Each method works with the household fixed at construction, not with whatever account is
     * active later.
     */
    private inner class PortFor(private val id: String) : LocalPort {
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
        override suspend fun update(block: (WealthData) -> WealthData): Boolean = withContext(Dispatchers.Main) {
            guard()
            val current = data
            val next = block(current)
            // An unchanged result is not committed, and false tells the caller nothing was merged.
            if (next == current) false
            else {
                // The last argument tells commit whether the bills changed.
                commit(next, "Cloud sync", "Records merged", next.bills != current.bills)
                true
            }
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
        override fun notify(message: String, warning: Boolean) {
            viewModelScope.launch {
                // Checked after the coroutine starts, so a message from a household that was
                // switched away from in the meantime is dropped.
                if (accountID != id) return@launch
                Toast.makeText(app, message, if (warning) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            }
        }
    }
}
