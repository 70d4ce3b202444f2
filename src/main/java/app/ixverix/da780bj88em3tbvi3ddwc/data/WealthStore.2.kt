/*
 * WealthStore holds one account's wealth records in memory, decides which file on disk they come
 * from, and follows the sign-in state. syncAccount drives the flow: when the account changes, it
 * stops cloud work, switches accountID, adopts any legacy store, rebinds the app lock and calls
 * load. load opens the record key, runs the encryption migrator for records and then the vault,
 * and picks a plain or encrypted DataFileStore. Problems are reported through recovery and
 * saveBlocked. load resets dataFile, saveBlocked and plainMode on every call, so retryRecovery can
 * simply call it again.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecureDelete
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind
import app.ixverix.da780bj88em3tbvi3ddwc.security.AppLockManager
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.launch

class WealthStore(application: Application) : AndroidViewModel(application) {

    private val app: Application = application
    val auth = AuthManager(application)
    /** The account these records belong to; changes when someone signs in or out. */
    private var accountID = "signed-out"
    /**
     * Holds the store that the last load chose. It is null until load picks plain or encrypted,
     * and it is reset to null at the start of each load.
     */
    private var dataFile: DataFileStore? = null
    /**
     * True only when this load's record encryption failed. Records then stay in the plain file and
     * vault encryption is skipped.
     */
    private var plainMode = false
    /**
     * Created with no account and no key source. bindLock points it at the current account each
     * time syncAccount switches.
     */
    private val lock = AppLockManager(application, null) { null }

    companion object {
        /** Per-run session marker handed to the encryption migrator. */
        val SESSION: String =
            java.security.SecureRandom().let { r -> ByteArray(12).also { r.nextBytes(it) } }
                .joinToString("") { "%02x".format(it) }
    }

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
        if (result is LoadResult.NeedsAttention && result.info.kind == RecoveryKind.UNREADABLE && !plainMode) {
            // Saves are blocked only while the encrypted file still exists. With nothing on disk
            // there is nothing to overwrite.
            saveBlocked = encFile.exists()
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
        DateUtil.zone = zoneOrNull(d.settings) ?: ZoneId.systemDefault()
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
            logEvent(SecurityEventKind.LOCAL_COPY_REMOVED, accountId = removing)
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

}
