/*
 * Checks a confirmed receipt's values against the data, then records the sealed file as a receipt
 * document and saves it as an expense or as a payment toward a bill through LedgerOps, all in one
 * new copy of the data.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

object ReceiptSave {

    /** Why these values can't be saved, or null when they can. */
    fun check(
        data: WealthData,
        sha256: String,
        amount: BigDecimal,
        currency: CurrencyCode,
        target: ReceiptTarget,
    ): ReceiptSaveProblem? {
        if (data.documents.any { it.sha256 == sha256 }) return ReceiptSaveProblem.Duplicate
        if (amount.signum() <= 0) return ReceiptSaveProblem.NoAmount
        if (target is ReceiptTarget.BillPayment) {
            val bill = data.bills.firstOrNull { it.id == target.billID && it.status == BillStatus.ACTIVE }
                ?: return ReceiptSaveProblem.InactiveBill
            if (bill.currency != currency) return ReceiptSaveProblem.CurrencyMismatch(bill.name, bill.currency)
        }
        return null
    }

    /** The data with the receipt document and its expense or payment, or null when nothing was recorded. */
    fun apply(
        data: WealthData,
        file: ReceiptFileInfo,
        storedName: String,
        title: String,
        date: Long,
        amount: BigDecimal,
        currency: CurrencyCode,
        target: ReceiptTarget,
        method: String,
        reference: String,
        notes: String,
    ): LedgerResult? {
        val doc = VaultDocument(
            title = title, category = DocumentCategory.RECEIPT, originalFileName = file.fileName,
            storedFileName = storedName, sizeBytes = file.sizeBytes, mimeType = file.mimeType, sha256 = file.sha256,
        )
        val withDoc = data.copy(documents = data.documents + doc)
        return when (target) {
            is ReceiptTarget.Expense -> LedgerOps.addTransaction(
                withDoc,
                Transaction(
                    kind = TxnKind.EXPENSE, title = title, date = date, amount = amount, currency = currency,
                    categoryID = target.categoryID, method = method, reference = reference, notes = notes,
                    receiptDocID = doc.id,
                ),
            )
            is ReceiptTarget.BillPayment ->
                LedgerOps.recordPayment(withDoc, target.billID, amount, date, target.partial, method, reference, notes, doc.id)
        }
    }
}
