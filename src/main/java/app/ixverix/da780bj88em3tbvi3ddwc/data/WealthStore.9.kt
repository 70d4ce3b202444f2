/*
 * Keeps the receipt vault and the SMS import flow for one account as a view model, with every
 * change built as a copy of `data` and applied through `commit`. Imported files are read fully
 * into memory, size-checked, hashed and then sealed with the account's "vault" codec, or written
 * unsealed in plain mode, under a random name. Deletion and clearing wipe the stored files first,
 * then drop the entries and clear any transaction or payment `receiptDocID` pointing at them. SMS
 * drafts are applied one by one to a working copy and committed once at the end, together with the
 * monthly usage count.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecureDelete
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

class WealthStore(application: Application) : AndroidViewModel(application) {

    /**
     * Account key passed to `codecFor` each time vault bytes are sealed or opened.
     */
    private var accountID: String = ""
    /**
     * When true, documents are written unsealed under their stored name, with no ".enc" suffix.
     */
    private var plainMode = false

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

    var smsPendingText: String? by mutableStateOf(null)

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
}
