/*
 * Each operation takes a WealthData snapshot and returns a LedgerResult holding a modified copy
 * plus feedback text, or null when the request is rejected, in which case the caller keeps its old
 * state. A bill payment runs through recordPayment: it builds a Payment, adds the amount to the
 * bill's running cycle balance, and calls advance once the cycle counts as settled. It then
 * mirrors the payment into an expense Transaction through expenseFor and attaches any receipt
 * document. Skipping a cycle also goes through advance but writes no transaction. Manual
 * transactions can be added, edited, adjusted or deleted, while rows linked to a payment or bill
 * refuse amount changes and deletion.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

/**
 * Single writer for the bill → payment → transaction loop. Every UI path that settles,
 * skips, adjusts or rewrites money goes through here so the three ledgers stay balanced.
 * Pure functions over [WealthData].
 */
object LedgerOps {

    // ── Bill payment → payment + transaction ──

    /** Expense transaction that mirrors a recorded [p], with a category mapped from the bill's category. */
    fun expenseFor(p: Payment, bill: Bill? = null): Transaction = Transaction(
        kind = TxnKind.EXPENSE,
        title = p.billName,
        date = DateUtil.startOfDay(p.paidOn),
        amount = p.amount,
        currency = p.currency,
        categoryID = Categories.forBill(bill?.category ?: p.category),
        method = p.method,
        reference = p.reference,
        notes = p.note,
        linkedPaymentID = p.id,
        linkedBillID = p.billID,
        receiptDocID = p.receiptDocID,
        createdAt = p.paidOn,
    )

    /**
     * Shared by recordPayment and skipCycle. Clearing paidTowardCycle here means
     * the next cycle always starts with an empty balance.
     */
    private fun advance(bill: Bill): Bill {
        // Reset the per-cycle state; one-off bills complete, recurring bills step to the next
        // cycle and complete once the next due date would land past their end.
        val b = bill.copy(paidTowardCycle = BigDecimal.ZERO)
        return when {
            !bill.recurrence.isRecurring -> b.copy(status = BillStatus.COMPLETED)
            else -> {
                val stepped = b.copy(cycleIndex = bill.cycleIndex + 1)
                // The end check reads nextDueDate from the stepped copy, so it tests the cycle
                // just entered rather than the one being closed.
                if (stepped.isAfterEnd(stepped.nextDueDate)) stepped.copy(status = BillStatus.COMPLETED) else stepped
            }
        }
    }

    /**
     * Record a payment of [amount] (which may differ from the bill amount for variable bills
     * or partial payments) dated [paidOn]. Writes the Payment and tops the bill's per-cycle
     * balance up; a partial payment advances the cycle only once the balance reaches the due
     * amount of a fixed bill, any other payment advances it right away. Mirrors it into a
     * ledger [Transaction] and links [receiptDocID] to the bill if it isn't linked yet.
     */
    fun recordPayment(
        data: WealthData,
        billID: String,
        amount: BigDecimal,
        paidOn: Long,
        partial: Boolean,
        method: String? = null,
        reference: String = "",
        note: String = "",
        receiptDocID: String? = null,
    ): LedgerResult? {
        // Zero or negative amounts, unknown bill ids and bills that are not ACTIVE all return null
        // and leave the data untouched.
        if (amount.signum() <= 0) return null
        val bill = data.bills.firstOrNull { it.id == billID } ?: return null
        if (bill.status != BillStatus.ACTIVE) return null

        // cycleDueDate is taken from the bill before it advances, so the payment records the cycle it
        // paid. A blank method falls back to the bill's default payment method.
        val payment = Payment(
            billID = bill.id,
            billName = bill.name,
            category = bill.category,
            amount = amount,
            currency = bill.currency,
            paidOn = paidOn,
            cycleDueDate = bill.nextDueDate,
            isPartial = partial,
            method = if (method.isNullOrBlank()) bill.paymentMethod else method.trim(),
            reference = reference.trim(),
            note = note.trim(),
            receiptDocID = receiptDocID,
        )
        // A partial payment keeps the cycle open while a fixed bill's balance is still below
        // the due amount, and always for a variable bill.
        val settled = bill.paidTowardCycle.add(amount)
        var updated = bill.copy(paidTowardCycle = settled)
        // Kotlin's < on BigDecimal uses compareTo, so scale is ignored. Example for a fixed bill
        // of 100 with 40 already paid: a partial 60 gives 100, which is not below 100, so the
        // cycle advances; a partial 30 gives 70, so the cycle stays open. A non-partial payment of
        // any size advances the cycle. A partial payment on a variable bill never does.
        val fullyPaid = !(partial && (updated.isVariable || updated.paidTowardCycle < updated.amount))
        if (fullyPaid) updated = advance(updated)
        // The transaction is built from the bill as it was before the update, so its category
        // comes from that bill.
        val txn = expenseFor(payment, bill)

        // A receipt already linked to a bill keeps its existing link. Only an unlinked document
        // with a matching id is attached to this bill.
        val updatedDocs = if (receiptDocID != null) data.documents.map {
            if (it.id == receiptDocID && it.linkedBillID == null) it.copy(linkedBillID = bill.id) else it
        } else data.documents

        val next = data.copy(
            payments = data.payments + payment,
            bills = data.bills.map { if (it.id == billID) updated else it },
            documents = updatedDocs,
            transactions = data.transactions + txn,
        )
        // The label reports "Partial payment" only when the cycle stayed open. A partial payment
        // that completes the balance is reported as "Bill paid".
        val action = if (partial && !fullyPaid) "Partial payment" else "Bill paid"
        return LedgerResult(
            data = next,
            action = action,
            detail = "${bill.name} · ${Fmt.money(amount, bill.currency)}",
            settled = fullyPaid,
        )
    }

    /**
     * Skip the current cycle of an active recurring bill: record a zero-amount event
     * for the missed cycle and advance to the next one. Blocked once money was paid this cycle
     * so skipping never orphans a payment.
     */
    fun skipCycle(data: WealthData, billID: String, now: Long, note: String = ""): LedgerResult? {
        val bill = data.bills.firstOrNull { it.id == billID } ?: return null
        if (bill.status != BillStatus.ACTIVE || !bill.recurrence.isRecurring) return null
        // Any nonzero balance toward the current cycle blocks the skip.
        if (bill.paidTowardCycle.signum() != 0) return null

        // The skip is recorded as a zero-amount Payment flagged skipped. No Transaction is
        // added, so the wallet ledger does not change.
        val skip = Payment(
            billID = bill.id,
            billName = bill.name,
            category = bill.category,
            amount = BigDecimal.ZERO,
            currency = bill.currency,
            paidOn = now,
            cycleDueDate = bill.nextDueDate,
            isPartial = false,
            method = "",
            note = note.trim(),
            skipped = true,
        )
        // advance receives the bill as it was found; the checks above have already shown its cycle
        // balance is zero.
        val next = data.copy(
            payments = data.payments + skip,
            bills = data.bills.map { if (it.id == billID) advance(bill) else it },
        )
        return LedgerResult(
            data = next,
            action = "Cycle skipped",
            detail = "${bill.name} · ${Fmt.mediumDate(bill.nextDueDate)}",
        )
    }

    /**
     * Uses the same conditions as the guards in skipCycle, so a UI that checks this first will not
     * get null back from skipCycle.
     */
    fun canSkip(bill: Bill): Boolean =
        bill.status == BillStatus.ACTIVE && bill.recurrence.isRecurring && bill.paidTowardCycle.signum() == 0

    // ── Manual transactions ──

    /** Add a wallet transaction. Payment-linked transactions are managed by [recordPayment]. */
    fun addTransaction(data: WealthData, t: Transaction): LedgerResult? {
        // Transactions carrying a linkedPaymentID are rejected here, so payment-linked rows only
        // ever come from recordPayment.
        if (t.amount.signum() <= 0 || t.title.isBlank() || t.linkedPaymentID != null) return null
        return LedgerResult(
            data = data.copy(transactions = data.transactions + t),
            action = "${t.kind.label} added",
            detail = t.title,
        )
    }

    /**
     * Edit an existing transaction in place: rewrites its descriptive fields while
     * preserving the amount, creation time, adjustment history and any payment/bill links.
     * Linked rows also keep their original kind/date/currency.
     */
    fun editTransaction(data: WealthData, t: Transaction): LedgerResult? {
        // Lookup is by the incoming transaction's id. An unknown id or a blank title returns null.
        val existing = data.transactions.firstOrNull { it.id == t.id } ?: return null
        if (t.title.isBlank()) return null
        // Preserve amount + history; apply the caller's descriptive edits on top.
        var merged = t.copy(
            amount = existing.amount,
            createdAt = existing.createdAt,
            adjustments = existing.adjustments,
            linkedPaymentID = existing.linkedPaymentID,
            linkedBillID = existing.linkedBillID,
        )
        // For linked rows, kind, date and currency are restored as well, so they keep matching the
        // payment they mirror.
        if (existing.isLinked) {
            merged = merged.copy(
                kind = existing.kind,
                date = existing.date,
                currency = existing.currency,
            )
        }
        return LedgerResult(
            data = data.copy(transactions = data.transactions.map { if (it.id == t.id) merged else it }),
            action = "${t.kind.label} edited",
            detail = merged.title,
        )
    }

    /** Change a manual transaction's amount in place, keeping an audit trail of the change. */
    fun adjustAmount(data: WealthData, id: String, newAmount: BigDecimal, reason: String, now: Long): LedgerResult? {
        val existing = data.transactions.firstOrNull { it.id == id } ?: return null
        // Linked rows, non-positive amounts and blank reasons are rejected.
        if (existing.isLinked || newAmount.signum() <= 0 || reason.isBlank()) return null
        // compareTo treats 10.0 and 10.00 as equal, so a change of scale alone is refused instead
        // of adding an empty audit entry.
        if (newAmount.compareTo(existing.amount) == 0) return null
        val adjustment = AmountAdjustment(
            date = now, oldAmount = existing.amount, newAmount = newAmount, reason = reason.trim(),
        )
        // Each adjustment is appended, so the list keeps every change in order with its old and
        // new amount.
        val updated = existing.copy(amount = newAmount, adjustments = existing.adjustments + adjustment)
        val next = data.copy(transactions = data.transactions.map { if (it.id == id) updated else it })
        return LedgerResult(
            data = next,
            action = "Amount adjusted",
            detail = "${existing.title} · ${Fmt.money(existing.amount, existing.currency)} → ${Fmt.money(newAmount, existing.currency)} · ${adjustment.reason}",
        )
    }

    /**
     * Delete a manual transaction outright. Linked rows are protected — correct them from
     * the source instead, which keeps the three ledgers from drifting apart.
     */
    fun deleteTransaction(data: WealthData, id: String): LedgerResult? {
        val existing = data.transactions.firstOrNull { it.id == id } ?: return null
        // Linked rows can only change through their source payment or bill, so deletion is
        // refused.
        if (existing.isLinked) return null
        val next = data.copy(transactions = data.transactions.filter { it.id != id })
        return LedgerResult(
            data = next,
            action = "${existing.kind.label} deleted",
            detail = existing.title,
        )
    }
}
