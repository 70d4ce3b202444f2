/*
 * Moves a plaintext JSON data file into an encrypted one in two phases. run() checks that the data
 * belongs to accountID, backs it up, and writes and verifies the encrypted copy. It then stamps a
 * cleanup marker with the current session and deletes the plaintext. cleanupIfDue(), in a later
 * session, rechecks the encrypted file and then deletes plaintext backups and the files listed in
 * the marker.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.security.SealedCodec
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecureDelete
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class EncryptionMigrator(
    private val plainFile: File,
    private val encFile: File,
    private val backupsDir: File,
    private val codec: SealedCodec,
    private val json: Json,
    private val accountID: String,
    private val session: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val afterWrite: () -> Unit = {},
) {

    // Shared name prefix: data.json gives backups such as data.pre-encryption.json and the marker
    // data.cleanup.json.
    private val base = plainFile.name.removeSuffix(".json")
    val markerFile: File get() = File(backupsDir, "$base.cleanup.json")

    fun run(): EncryptionOutcome {
        if (!plainFile.exists()) return EncryptionOutcome.NotNeeded
        val plain = runCatching { plainFile.readText() }.getOrNull()
            ?: return EncryptionOutcome.Failed("unreadable")
        val model = runCatching { json.decodeFromString<WealthData>(plain) }.getOrNull()
            ?: return EncryptionOutcome.Failed("unreadable")
        if (model.accountID != accountID) return EncryptionOutcome.Failed("other-account")

        // A leftover encrypted file is accepted only if it decodes for this account with the same
        // record count; otherwise it is renamed aside.
        if (encFile.exists()) {
            val existing = runCatching { json.decodeFromString<WealthData>(codec.read(encFile)) }.getOrNull()
            if (existing != null && existing.accountID == accountID &&
                existing.recordCount == model.recordCount
            ) return retirePlain(existing.recordCount)
            setAside(encFile, "incomplete")
        }

        var backup = File(backupsDir, "$base.pre-encryption.json")
        // An existing backup is never overwritten; the new one gets the clock value in its name.
        if (backup.exists()) backup = File(backupsDir, "$base.pre-encryption-${clock()}.json")
        // The backup counts only if the copy succeeds and re-decodes to the same record count.
        val backedUp = runCatching {
            SafeFile.backup(plainFile, backup) &&
                json.decodeFromString<WealthData>(backup.readText()).recordCount == model.recordCount
        }.getOrDefault(false)
        if (!backedUp) return EncryptionOutcome.Failed("backup")

        return try {
            codec.write(encFile, plain)
            afterWrite()
            val encoded = codec.read(encFile)
            // Any failed check throws into the catch, which sets the encrypted file aside and
            // leaves the plaintext untouched.
            check(encoded == plain) { "Read-back mismatch" }
            val decoded = json.decodeFromString<WealthData>(encoded)
            check(decoded.accountID == accountID &&
                decoded.recordCount == model.recordCount &&
                decoded.schemaVersion == model.schemaVersion
            ) { "Record check failed" }
            retirePlain(decoded.recordCount)
        } catch (e: Exception) {
            if (encFile.exists()) setAside(encFile, "failed")
            EncryptionOutcome.Failed("write")
        }
    }

    private fun retirePlain(count: Int): EncryptionOutcome {
        // The marker is written before the plaintext is deleted and takes this session's stamp,
        // replacing any earlier one.
        addToCleanup(emptyList())
        SecureDelete.file(plainFile)
        return EncryptionOutcome.Encrypted(count)
    }

    /** Adds files to the cleanup marker, stamped with the current session. */
    fun addToCleanup(files: List<File>) {
        val existing = readMarker()?.files.orEmpty()
        val all = (existing + files.map { it.absolutePath }).distinct()
        SafeFile.write(markerFile, json.encodeToString(CleanupMarker(session, all)))
    }

    private fun readMarker(): CleanupMarker? =
        runCatching { json.decodeFromString<CleanupMarker>(markerFile.readText()) }.getOrNull()

    /** In a later session, once the encrypted file reads back for this account,
     *  deletes the plaintext leftovers; versioned backups get an encrypted copy first. */
    fun cleanupIfDue(): Boolean {
        val marker = readMarker() ?: return false
        // Same-session calls do nothing, so the encrypted file must read back in a later session
        // before any plaintext is removed.
        if (marker.session == session) return false
        if (!encFile.exists()) return false
        val readable = runCatching { json.decodeFromString<WealthData>(codec.read(encFile)).accountID == accountID }
            .getOrDefault(false)
        if (!readable || plainFile.exists()) return false

        val plaintexts = backupsDir.listFiles { f ->
            f.name.startsWith("$base.") && f.name.endsWith(".json") && f != markerFile
        }.orEmpty()
        for (f in plaintexts) {
            // Files named like base.v3.json first get a verified .enc copy; if reading or
            // protecting one fails, that plaintext is kept for a later run.
            if (f.name.matches(Regex("^${Regex.escape(base)}\\.v\\d+\\.json$"))) {
                val enc = File(backupsDir, f.name.removeSuffix(".json") + ".enc")
                val text = runCatching { f.readText() }.getOrNull()
                    ?: continue
                if (!enc.exists()) {
                    val protectedOK = runCatching {
                        codec.write(enc, text)
                        codec.read(enc) == text
                    }.getOrDefault(false)
                    if (!protectedOK) continue
                }
            }
            SecureDelete.file(f)
        }
        marker.files.forEach { path ->
            val f = File(path)
            if (f.isDirectory) SecureDelete.tree(f) else SecureDelete.file(f)
        }
        // The marker is removed last, so an interrupted cleanup finds it again on a later call.
        markerFile.delete()
        return true
    }

    private fun setAside(f: File, tag: String) {
        // Tagged name beside the original; if renaming fails, copy-then-delete is tried and its
        // errors ignored.
        val target = File(f.parentFile, "${f.name}.$tag-${clock()}")
        if (!f.renameTo(target)) {
            runCatching { f.copyTo(target, overwrite = false); f.delete() }
        }
    }
}
