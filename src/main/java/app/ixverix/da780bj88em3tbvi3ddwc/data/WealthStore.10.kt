/*
 * Runs the receipt import flow for a view model, from choosing a file to saving it. A chosen file
 * is read, hashed with SHA-256 and checked against stored documents on the IO dispatcher, then
 * rendered and parsed into a draft that the screen observes through receiptImport. An optional AI
 * read can replace that draft, but only while the same import is still showing. Saving runs cap,
 * amount and ReceiptSave checks, seals the bytes to the vault, applies the plan and commits it.
 * receiptBusy keeps reads from overlapping, and receiptImport is cleared only by cancel or a
 * successful save.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecureDelete
import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WealthStore(application: Application) : AndroidViewModel(application) {

    /**
     * SESSION is built once, when the companion is first loaded: the hex of System.nanoTime, a
     * dash, then the hex of a random int from 0 up to Int.MAX_VALUE minus one.
     */
    companion object {
        /** Session token for this process. */
        val SESSION: String =
            java.lang.Long.toHexString(System.nanoTime()) + "-" +
                SecureRandom().nextInt(Int.MAX_VALUE).toString(16)
    }

    // ---- receipts ----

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
            val outcome: Any = try {
                // Anything thrown inside this block, including the error raised when the resolver
                // gives no stream, is caught and replaced by the fallback message string. The when
                // below therefore only ever sees a ReceiptImport or a String.
                withContext(Dispatchers.IO) {
                    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("No input stream")
                    val name = uri.lastPathSegment ?: "receipt"
                    val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
                    // The default of "" means a name with no dot gets an empty extension, and
                    // "scan.PDF" gives "pdf".
                    val ext = name.substringAfterLast('.', "").lowercase()
                    // Each byte is formatted as two lowercase hex digits, so the 32-byte digest
                    // becomes a 64-character string. That string is matched against each stored
                    // document's sha256 to find duplicates.
                    val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
                        .joinToString("") { "%02x".format(it) }
                    val duplicate = data.documents.firstOrNull { it.sha256 == sha }
                    build(ctx, bytes, name, mime, ext, sha, duplicate, billID)
                }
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
    private suspend fun build(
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
        if (!amount.isPositive()) {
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
                ReceiptFileInfo(current.fileName, current.mime, current.bytes.size, current.sha256),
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
                action = "Receipt saved",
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
}
