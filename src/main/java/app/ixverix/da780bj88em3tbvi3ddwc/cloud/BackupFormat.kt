/*
 * Builds and reads password-protected backup files laid out as a fixed magic prefix, a one-line
 * JSON header, a newline, then sealed payload bytes. create serializes the wealth data and
 * attached files, derives a key from the password with a fresh salt, and seals the payload,
 * passing the exact header bytes to seal as well. header parses the header without a password, and
 * open re-derives the key and unseals with those same header bytes. preview and merge compare
 * backup records with current ones by record key, with settings records excluded, to count changes
 * and apply the chosen ones.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData
import app.ixverix.da780bj88em3tbvi3ddwc.security.CryptoException
import kotlinx.serialization.json.Json

object BackupFormat {
    const val FORMAT = "wealthos-backup"
    const val VERSION = 1
    /**
     * Only the default for new backups; open accepts whatever count the header records within 1 to
     * 5,000,000, so files made with another count still open.
     */
    const val ITERATIONS = 310_000

    /** Attached files totalling more than this are refused. */
    const val MAX_FILE_BYTES: Long = 150L * 1024 * 1024

    /**
     * Six ASCII bytes including the trailing newline; header() rejects any input that does not
     * begin with exactly these bytes.
     */
    private val MAGIC = "WOSB1\n".toByteArray(Charsets.US_ASCII)

    /** SHA-256("wealthos|" + userId) in hex. */
    fun accountHash(userId: String): String = SyncCrypto.sha256Hex("wealthos|$userId")

    fun fileName(dateIso: String): String = "PesaOS-backup-$dateIso.wosb"

    // ----- Create ------------------------------------------------------------

    fun create(
        json: Json,
        userId: String,
        password: String,
        appVersion: String,
        data: WealthData,
        files: List<Pair<String, ByteArray>>,
        now: Long,
        iterations: Int = ITERATIONS,
    ): ByteArray {
        // Summed as Long so several large arrays cannot overflow Int; only attached file bytes
        // count toward the limit, not the serialized data.
        val totalFileBytes = files.sumOf { it.second.size.toLong() }
        if (totalFileBytes > MAX_FILE_BYTES) throw BackupException(BackupError.TOO_LARGE)

        // A new 16-byte salt per backup, stored base64 in the header so open can derive the same
        // key again.
        val salt = SyncCrypto.randomBytes(16)
        val header = BackupHeader(
            appVersion = appVersion,
            accountHash = accountHash(userId),
            createdAt = now,
            kdf = BackupKdf(salt = B64.enc(salt), iterations = iterations),
        )
        // header() takes the header to end at the first newline byte after the magic, so this
        // encoding must not contain a raw newline.
        val headerBytes = json.encodeToString(BackupHeader.serializer(), header).toByteArray(Charsets.UTF_8)
        val payload = BackupPayload(data, files.map { BackupFile(it.first, B64.enc(it.second)) })
        val plaintext = json.encodeToString(BackupPayload.serializer(), payload).toByteArray(Charsets.UTF_8)

        val key = Pbkdf2.derive(password.toByteArray(Charsets.UTF_8), salt, iterations)
        // Layout is magic, header, one newline byte, sealed bytes; open relies on this to compute
        // where the sealed part starts.
        return MAGIC + headerBytes + "\n".toByteArray(Charsets.UTF_8) + SyncCrypto.seal(key, plaintext, headerBytes)
    }

    // ----- Inspect -----------------------------------------------------------

    /** Parse only the header — no password needed. */
    fun header(json: Json, bytes: ByteArray): Pair<BackupHeader, ByteArray> {
        if (bytes.size < MAGIC.size || !bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw BackupException(BackupError.NOT_A_BACKUP)
        }
        // The header JSON ends at the first newline after the magic.
        val searchEnd = minOf(bytes.size, MAGIC.size + 4096)
        val newlineAt = (MAGIC.size until searchEnd).firstOrNull { bytes[it] == '\n'.code.toByte() }
            ?: throw BackupException(BackupError.NOT_A_BACKUP)
        val headerBytes = bytes.copyOfRange(MAGIC.size, newlineAt)
        val header = runCatching { json.decodeFromString(BackupHeader.serializer(), String(headerBytes, Charsets.UTF_8)) }
            .getOrNull()
            ?: throw BackupException(BackupError.NOT_A_BACKUP)
        if (header.format != FORMAT) throw BackupException(BackupError.NOT_A_BACKUP)
        // Equal or older versions pass; only a version above the current one is refused.
        if (header.version > VERSION) throw BackupException(BackupError.NEWER_VERSION)
        return header to headerBytes
    }

    fun open(
        json: Json,
        userId: String,
        password: String,
        bytes: ByteArray,
    ): Pair<BackupHeader, BackupPayload> {
        val (header, headerBytes) = header(json, bytes)
        // Checked before key derivation, so a backup from another account fails without paying the
        // PBKDF2 cost.
        if (header.accountHash != accountHash(userId)) throw BackupException(BackupError.WRONG_ACCOUNT)
        val kdf = header.kdf
        // The count comes from the file, so 0, negative or very large values are treated as damage
        // instead of being handed to derive.
        if (kdf.iterations !in 1..5_000_000) throw BackupException(BackupError.DAMAGED)

        val key = Pbkdf2.derive(password.toByteArray(Charsets.UTF_8), B64.dec(kdf.salt), kdf.iterations)
        val sealStart = MAGIC.size + headerBytes.size + 1
        val plaintext = try {
            SyncCrypto.open(key, bytes.copyOfRange(sealStart, bytes.size), headerBytes)
        } catch (_: CryptoException) {
            // Any CryptoException from unsealing, including one caused by corrupted bytes, is
            // reported as a wrong password.
            throw BackupException(BackupError.WRONG_PASSWORD)
        }
        val payload = runCatching {
            json.decodeFromString(BackupPayload.serializer(), String(plaintext, Charsets.UTF_8))
        }.getOrNull() ?: throw BackupException(BackupError.DAMAGED)
        return header to payload
    }

    // ----- Preview & merge ---------------------------------------------------

    /** Settings records are left out of restore — they cannot conflict. */
    private fun restorable(codec: RecordCodec, d: WealthData): Map<String, LocalRecord> =
        codec.explode(d).filterValues { it.kind != "settings" }

    fun preview(
        json: Json,
        header: BackupHeader,
        backup: BackupPayload,
        current: WealthData,
        hasFile: (String) -> Boolean,
    ): RestorePreview {
        val codec = RecordCodec(json)
        val local = restorable(codec, current)
        val incoming = restorable(codec, backup.data)

        var newCount = 0
        var identicalCount = 0
        val conflicts = ArrayList<BackupConflict>()
        // A backup record missing locally counts as new, one with equal content as identical, and
        // any other becomes a conflict titled from the local content.
        for ((rk, backupRec) in incoming) {
            val localRec = local[rk]
            when {
                localRec == null -> newCount++
                localRec.content == backupRec.content -> identicalCount++
                else -> conflicts.add(
                    BackupConflict(
                        rk,
                        backupRec.kind,
                        backupRec.localId,
                        codec.title(backupRec.kind, localRec.content),
                    ),
                )
            }
        }

        // Documents riding along whose bytes are not on this device yet.
        val backupFileNames = backup.files.map { it.name }.toSet()
        // Counts documents not already present locally whose file is included in the backup but is
        // not yet stored on this device.
        val missingFiles = backup.data.documents.count { doc ->
            ShareInfo.key("document", doc.id) !in local &&
                doc.storedFileName in backupFileNames &&
                !hasFile(doc.storedFileName)
        }

        return RestorePreview(
            newCount,
            identicalCount,
            conflicts,
            missingFiles,
            header.createdAt,
            header.appVersion,
        )
    }

    /**
     * Merge [backup] into [current] and return the result plus the stored file
     * names that must be written to disk.
     *
     * A record is replaced only when it is absent locally or [useBackupFor]
     * names it; a re-sent identical backup is therefore a no-op.
     * Family scope carried by the backup folds back in only when its household
     * matches the one THIS account now belongs to.
     */
    fun merge(
        json: Json,
        backup: BackupPayload,
        current: WealthData,
        useBackupFor: Set<String>,
        householdId: String?,
    ): Pair<WealthData, Set<String>> {
        var result = current
        val codec = RecordCodec(json)
        val local = restorable(codec, current)
        val neededFiles = HashSet<String>()
        val backupFileNames = backup.files.map { it.name }.toSet()

        for ((rk, item) in restorable(codec, backup.data)) {
            val localRec = local[rk]
            // Example: a key listed in useBackupFor whose content equals the local record is
            // skipped, so merging the same backup twice changes nothing.
            if (localRec == null || (rk in useBackupFor && localRec.content != item.content)) {
                // When put returns null, the record is skipped entirely: no sharing change and no
                // file requested.
                codec.put(result, item.kind, item.content)?.let { updated ->
                    result = updated
                    val info = backup.data.sharing[rk]
                    // A matching household copies the backup's scope; otherwise a newly added
                    // record has any existing entry for its key removed, and a replaced record
                    // keeps its local scope.
                    result = when {
                        // Scope follows the backup, but only into THIS household.
                        info != null && householdId != null && info.householdId == householdId ->
                            result.copy(sharing = result.sharing + (rk to info))
                        // New record with no matching scope stays private.
                        localRec == null -> result.copy(sharing = result.sharing - rk)
                        else -> result
                    }
                    if (item.kind == "document") {
                        val file = backup.data.documents
                            .firstOrNull { it.id == item.localId }
                            ?.storedFileName
                        // Only names both set on the document and included in the backup's files
                        // are requested, so a document whose bytes were not backed up adds
                        // nothing.
                        if (!file.isNullOrEmpty() && file in backupFileNames) neededFiles.add(file)
                    }
                }
            }
        }
        // Only file names are returned; the caller must write the matching bytes from
        // backup.files.
        return result to neededFiles
    }
}
