/*
 * Loads and saves one account's dashboard data through a pluggable codec, and upgrades files whose
 * stored schema is below version 3. load picks one path: fresh data for a missing file, a plain
 * load, moving another account's file aside, recovery of an unreadable file from the backups
 * folder, or upgrade, which backs up, migrates, writes and then re-reads. Every outcome other than
 * a plain or fresh load returns NeedsAttention with a RecoveryInfo for the caller to show. Files
 * that cannot be used are renamed or copied aside rather than deleted.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.security.PlainCodec
import app.ixverix.da780bj88em3tbvi3ddwc.security.TextCodec
import java.io.File
import java.time.ZoneId
import kotlinx.serialization.json.Json

/**
 * Reads and writes the on-device dashboard file so that an update can never
 * quietly lose a user's records.
 *
 * The rules, in order:
 *  1. Before the data file is touched by a migration, the current bytes are
 *     copied to a backup in [backupsDir], and the migration only runs once that
 *     copy can be read back.
 *  2. After a migration the file is re-read and checked against the original.
 *     Only a file that passes is kept; otherwise the original bytes are written
 *     back and the user is told clearly.
 *  3. Anything the app cannot read is moved aside — never deleted — and the user
 *     is told where it is and what to do. Fresh defaults are a last resort.
 *
 * The storage format is pluggable through [codec].
 */
class DataFileStore(
    private val file: File,
    private val backupsDir: File,
    private val json: Json,
    private val legacyZone: () -> String = { ZoneId.systemDefault().id },
    private val migrate: (WealthData, String) -> WealthData = { d, z -> Migrations.migrate(d, z) },
    // Defaults to the codec's write.
    private val writer: ((File, String) -> Unit)? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    // How the bytes are sealed on disk. Defaults to PlainCodec.
    private val codec: TextCodec = PlainCodec,
) {
    // Resolved once, at construction. An injected writer replaces codec.write for both save and
    // the migration write, but reads always go through codec.read. Restoring the original bytes
    // uses SafeFile.writeBytes, so it bypasses this function.
    private val write: (File, String) -> Unit = writer ?: { f, s -> codec.write(f, s) }

    private val ext get() = codec.ext
    // "wealth.json" and "wealth.enc" both give "wealth". The backup and set-aside names are built
    // from this base plus the codec's ext.
    private val baseName get() = file.name.removeSuffix(".json").removeSuffix(".enc")

    // The live file and its backups are read the same way, so a backup decodes only if it was
    // sealed with the current codec.
    private fun readText(f: File) = codec.read(f)

    /** Pure: decode a payload, throwing on anything malformed. */
    fun decode(text: String): WealthData = json.decodeFromString(WealthData.serializer(), text)

    /** Pure: encode a payload the same way the store persists it. */
    fun encode(data: WealthData): String = json.encodeToString(WealthData.serializer(), data)

    // Set by load when a file it had to set aside stayed in place, so that save can't write over it.
    private var keptInPlace = false

    // Overwrites the live file with no backup and no read-back. Only upgrade adds those checks.
    // It throws instead while load has left another account's or an unreadable file in place.
    fun save(data: WealthData) {
        check(!keptInPlace) { "The saved file couldn't be set aside" }
        write(file, encode(data))
    }

    // The checks run in this order: missing file, undecodable content, wrong account, then schema
    // version. For example, a readable file with schemaVersion 2 for the same account reaches
    // upgrade.
    fun load(accountID: String): LoadResult {
        if (!file.exists()) return LoadResult.Fresh(WealthData.fresh(accountID))

        // Any exception from reading or decoding becomes null and sends the file to recovery.
        val existing = runCatching { decode(readText(file)) }.getOrNull()
            ?: return recoverUnreadable(accountID)

        // The mismatched file is moved aside, so the next save starts a new file. aside is null
        // only when both the rename and the copy failed; then the message leaves out the name and
        // save refuses to write over the file.
        if (existing.accountID != accountID) {
            val aside = setAside("other-account")
            return LoadResult.NeedsAttention(
                WealthData.fresh(accountID),
                RecoveryInfo(
                    kind = RecoveryKind.OTHER_ACCOUNT,
                    title = "These records belong to another account",
                    message = "The saved file on this phone didn't match your account, so it was kept aside" +
                        (aside?.let { " as ${it.name}" } ?: "") + " and nothing was changed in it. " +
                        "You're starting with an empty dashboard. Sign in with the other account to see those records.",
                    canRetry = false,
                ),
            )
        }

        // Version 3 and anything newer load as they are, with no migration.
        if (existing.schemaVersion >= 3) {
            return LoadResult.Loaded(existing)
        }

        return upgrade(existing)
    }

    private fun upgrade(old: WealthData): LoadResult {
        val fromVersion = old.schemaVersion
        // The exact bytes are captured before anything changes, so the catch block can put the
        // file back byte for byte.
        val originalBytes = file.readBytes()

        // Safety copy first, and only proceed if it is on disk and verified.
        val backup = File(backupsDir, "$baseName.v$fromVersion$ext")
        // An existing backup for this version that still decodes is reused and never overwritten.
        // Otherwise SafeFile.backup must report success and the new copy must decode. Any
        // exception counts as no backup.
        val backedUp = runCatching {
            if (backup.exists() && runCatching { decode(readText(backup)) }.isSuccess) true
            else SafeFile.backup(file, backup) && runCatching { decode(readText(backup)) }.isSuccess
        }.getOrDefault(false)

        // With no verified backup, the file is left untouched and the old data is returned
        // unmigrated and locked.
        if (!backedUp) {
            return LoadResult.NeedsAttention(
                old,
                RecoveryInfo(
                    kind = RecoveryKind.MIGRATION_FAILED,
                    title = "Update paused to keep your data safe",
                    message = "PesaOS couldn't make a safety copy before updating your saved data, so nothing was changed. " +
                        "All your records are here. Free up some storage on your phone, then try again.",
                    canRetry = true,
                ),
            )
        }

        return try {
            // legacyZone defaults to the device zone id and is handed to the migration.
            val migrated = migrate(old, legacyZone())
            // A failed check throws IllegalStateException, which the catch below turns into a
            // restore.
            check(migrated.schemaVersion == 3) { "Version not updated" }
            check(Migrations.preserves(old, migrated)) { "Record count changed" }

            // The write happens before verification. If it throws partway, the catch block
            // restores the original bytes.
            write(file, encode(migrated))

            // Prove what is actually on disk, not what we hoped was written.
            val reread = decode(readText(file))
            // The re-read data must match the migrated record count, still preserve the old
            // records, and carry version 3.
            val intact = reread.recordCount == migrated.recordCount &&
                Migrations.preserves(old, reread) &&
                reread.schemaVersion == 3
            check(intact) { "Read-back mismatch" }

            // migratedFrom tells the caller which version was upgraded.
            LoadResult.Loaded(reread, migratedFrom = fromVersion)
        } catch (e: Exception) {
            // Restore the exact original bytes.
            val restored = runCatching { SafeFile.writeBytes(file, originalBytes) }.isSuccess
            LoadResult.NeedsAttention(
                old,
                RecoveryInfo(
                    kind = RecoveryKind.MIGRATION_FAILED,
                    title = "Your data is safe",
                    message = if (restored)
                        "An update to how PesaOS stores your records didn't finish, so your saved copy was restored. " +
                            "No records were lost and you can keep using the app. Try again later, or keep using your data as it is."
                    else
                        "An update to how PesaOS stores your records didn't finish. A safety copy is kept on this phone and " +
                            "no records were removed. Try again, and if it keeps happening, contact support before erasing anything.",
                    canRetry = true,
                ),
            )
        }
    }

    /**
     * The file is there but cannot be parsed. Keep it untouched, then look for the
     * most recent safety backup that does parse and belongs to this account.
     */
    private fun recoverUnreadable(accountID: String): LoadResult {
        // The unreadable file is moved aside first, so restoring a backup into its path cannot
        // overwrite it.
        val aside = setAside("unreadable")

        // Candidates are ordered newest first by file modification time, not by the version in the
        // name. A newer "wealth.v2…" is tried before an older "wealth.v1…".
        val candidates = backupsDir.listFiles { f ->
            f.name.startsWith("$baseName.v") && f.name.endsWith(ext)
        }?.sortedByDescending { it.lastModified() }.orEmpty()

        // The first candidate that decodes and belongs to this account wins. Unreadable or foreign
        // backups are skipped without notice.
        val recovered = candidates.firstNotNullOfOrNull { candidate ->
            val data = runCatching { decode(readText(candidate)) }.getOrNull() ?: return@firstNotNullOfOrNull null
            if (data.accountID != accountID) return@firstNotNullOfOrNull null
            candidate to data
        }

        if (recovered != null) {
            val (backupFile, backupData) = recovered
            // Make the backup the live file so subsequent saves build on it.
            val restored = aside != null && runCatching { SafeFile.writeBytes(file, backupFile.readBytes()) }.isSuccess
            // Reloading through load lets an old-schema backup go through upgrade. Only that
            // result's data is kept, and any RecoveryInfo it carries is replaced by the message
            // below. If the copy failed, the backup's data is used in memory only.
            val final = if (restored) load(accountID) else LoadResult.Loaded(backupData)
            return LoadResult.NeedsAttention(
                final.data,
                RecoveryInfo(
                    kind = RecoveryKind.RESTORED_FROM_BACKUP,
                    title = "Restored from your safety copy",
                    message = "Your saved data couldn't be read, so PesaOS restored the most recent safety copy. " +
                        "Changes made after that copy may be missing. The unreadable file was kept on this phone, not deleted.",
                    canRetry = false,
                ),
            )
        }

        // With no usable backup, the user gets fresh data.
        return LoadResult.NeedsAttention(
            WealthData.fresh(accountID),
            RecoveryInfo(
                kind = RecoveryKind.UNREADABLE,
                title = "Saved data couldn't be read",
                message = "Your saved file couldn't be opened and no safety copy was found. " +
                    "The file was kept on this phone" + (aside?.let { " as ${it.name}" } ?: "") +
                    ", not deleted. You're starting with an empty dashboard; contact support before erasing the app.",
                canRetry = false,
            ),
        )
    }

    /** Move the current file aside; if the move fails, leave it exactly where it is. */
    private fun setAside(tag: String): File? {
        // The clock value in the name keeps repeated set-asides apart, giving for example
        // "wealth.unreadable-<ms>" plus ext.
        val dest = File(file.parentFile, "$baseName.$tag-${clock()}$ext")
        // A rename is tried first. The fallback copyTo throws if dest already exists, which yields
        // null and leaves the original in place.
        return (if (file.renameTo(dest)) dest else runCatching { file.copyTo(dest); dest }.getOrNull())
            .also { keptInPlace = it == null }
    }
}
