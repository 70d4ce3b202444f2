/*
 * WealthStore is an Android view model that keeps one WealthData value for the session and passes
 * every change to it through commit. commit puts a new audit entry at the front of the list,
 * records a snapshot, swaps in the new data and writes it to the data file. After a successful
 * write it asks for a cloud sync, and when bills or the reminder schedule change it reschedules
 * reminders. Ledger and transaction operations get their next state from LedgerOps and commit it
 * only when the result is non-null. Plan checks store an upgradeReason when they refuse an action.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import java.math.BigDecimal
import java.time.YearMonth
import java.time.ZoneId

class WealthStore(application: Application) : AndroidViewModel(application) {

    /**
     * Stays null until a sync client is set; while it is null, saves still write the file but no
     * sync is requested.
     */
    private var cloud: CloudSync? = null
    /**
     * While this is null, save shows the paused warning instead of writing.
     */
    private var dataFile: DataFileStore? = null
    /**
     * While this holds the sentinel "signed-out", save returns without writing anything and
     * without showing a warning.
     */
    private var accountID: String = "signed-out"

    // ---- Plan gating ------------------------------------------------------------

    fun has(feature: PlanFeature): Boolean = paidActive

    /** Returns whether the limit allows another item; otherwise records why an upgrade is needed. */
    fun allow(limit: PlanLimit): Boolean {
        // A check that passes leaves any earlier upgradeReason unchanged.
        val ok = canAdd(limit)
        if (!ok) upgradeReason = UpgradeReason.Limit(limit)
        return ok
    }

    /** Returns whether the feature is available; otherwise records why an upgrade is needed. */
    fun allow(feature: PlanFeature): Boolean {
        val ok = has(feature)
        if (!ok) upgradeReason = UpgradeReason.Feature(feature)
        return ok
    }

    fun wantsNotice(p: WealthPlan): Boolean = data.settings.notifyMePlans.contains(p)

    /** Adds or removes a plan that is not yet available from the notify-me list. */
    fun toggleNotifyMe(p: WealthPlan) {
        // Plans that are already available return before any change, so this method never adds or
        // removes them.
        if (p.isAvailable) return
        val plans = data.settings.notifyMePlans
        val subscribed = plans.contains(p)
        // The membership test chooses both the list change and the toast text: a plan that is not
        // in the list is added with "Notify me saved", and one that is in the list is removed with
        // "Notify me removed".
        commit(
            data.copy(settings = data.settings.copy(notifyMePlans = if (!subscribed) plans + p else plans - p)),
            if (!subscribed) "Notify me saved" else "Notify me removed", p.label,
        )
    }

    fun dismissNotice() {
        if (data.settings.pendingNotice == null) return
        // This bypasses commit, so dismissing a notice adds no audit entry and no snapshot, but
        // save still writes the file and requests a sync.
        data = data.copy(settings = data.settings.copy(pendingNotice = null))
        save()
    }

    // ---- Settings -------------------------------------------------------------

    val settings: AppSettings get() = data.settings
    val base: CurrencyCode get() = data.settings.baseCurrency

    // ---- Collections ---------------------------------------------------------

    val bills: List<Bill> get() = data.bills
    val payments: List<Payment> get() = data.payments
    val holdings: List<Holding> get() = data.holdings
    val goals: List<Goal> get() = data.goals
    val cashFlow: List<CashFlowItem> get() = data.cashFlow
    val documents: List<VaultDocument> get() = data.documents
    val rates: List<ExchangeRate> get() = data.rates
    val audit: List<AuditEntry> get() = data.audit

    fun bill(id: String): Bill? = data.bills.firstOrNull { it.id == id }
    fun holding(id: String): Holding? = data.holdings.firstOrNull { it.id == id }
    fun goal(id: String): Goal? = data.goals.firstOrNull { it.id == id }

    // ---- Mutations ------------------------------------------------------------

    private fun commit(newData: WealthData, action: String, detail: String, billsChanged: Boolean = false) {
        // Newest audit entry first, capped at 300 entries.
        val audited = newData.copy(
            audit = (listOf(AuditEntry(action = action, detail = detail)) + newData.audit).take(300),
        )
        // The snapshot is taken after the audit entry is added, so it already includes this
        // action.
        replaceData(recordSnapshot(audited))
        save()
        // Reminders are rescheduled after the save, and this happens even if the save was skipped
        // or failed.
        if (billsChanged) rescheduleReminders()
    }

    /**
     * Callers pass requestSync = false to write locally without asking for a cloud sync.
     */
    internal fun save(requestSync: Boolean = true) {
        if (accountID == "signed-out") return
        val file = dataFile
        // Either a save block or a missing file stops the write, and the user is warned each time.
        if (saveBlocked || file == null) {
            showToast(
                "Saving is paused to protect your records. See the recovery note.",
                ToastKind.WARNING,
            )
            return
        }
        // runCatching turns any exception from the file write into a warning toast, so a failed
        // write never crashes the caller; a sync is requested only after a successful write.
        runCatching { file.save(data) }
            .onSuccess { if (requestSync) cloud?.requestSync() }
            .onFailure {
                showToast(
                    "Couldn't save. Check your phone's free storage.",
                    ToastKind.WARNING,
                )
            }
    }

    fun showToast(message: String, kind: ToastKind = ToastKind.SUCCESS) {
        // Only the latest message is kept, so a newer toast replaces one that has not been shown
        // yet.
        toast = ToastMessage(message, kind)
    }

    fun updateSettings(body: (AppSettings) -> AppSettings) {
        val old = data.settings
        // The time zone is copied back from the old settings, so settings edits can't change it;
        // only setTimeZone changes it, because it also rebases dates.
        val next = body(old).copy(timeZone = old.timeZone)
        // Only these three fields trigger rescheduling; for example, changing reminderHour from 9
        // to 8 reschedules, while changing the base currency does not.
        val scheduleChanged = old.notificationsEnabled != next.notificationsEnabled ||
            old.reminderHour != next.reminderHour || old.lockScreenDetails != next.lockScreenDetails
        commit(data.copy(settings = next), "Settings updated", "Preferences changed", billsChanged = scheduleChanged)
    }

    // ---- Time zone ------------------------------------------------------------
    // Changing the zone rebases the stored dates from the current zone to the new one.

    /** The effective zone, as held by DateUtil. */
    fun getTimeZone(): ZoneId = DateUtil.zone

    fun setTimeZone(id: String) {
        // An unparsable zone id is ignored without any message.
        val target = runCatching { ZoneId.of(id) }.getOrNull() ?: return
        val from = DateUtil.zone
        // If the zone resolves to the current one but the stored id string differs, the commit
        // still runs so the stored id is updated.
        if (target == from && data.settings.timeZone == id) return
        // Stored dates are converted from the zone DateUtil currently holds to the target zone
        // before the new id is saved.
        val rebased = Migrations.rebaseDates(data, from, target)
        commit(
            rebased.copy(settings = rebased.settings.copy(timeZone = id)),
            "Time zone changed", id, billsChanged = true,
        )
    }

    fun addBill(bill: Bill) {
        commit(data.copy(bills = data.bills + bill), "Bill added", bill.name, billsChanged = true)
    }

    fun updateBill(bill: Bill) {
        // Editing an id that is not in the list returns without a commit, so no audit entry is
        // written.
        if (data.bills.none { it.id == bill.id }) return
        commit(
            data.copy(bills = data.bills.map { if (it.id == bill.id) bill else it }),
            "Bill edited", bill.name, billsChanged = true,
        )
    }

    fun deleteBill(id: String) {
        val target = bill(id) ?: return
        // Documents linked to the deleted bill are unlinked in the same commit, so no document
        // keeps an id that no longer matches any bill.
        val documents = data.documents.map { if (it.linkedBillID == id) it.copy(linkedBillID = null) else it }
        commit(
            data.copy(bills = data.bills.filterNot { it.id == id }, documents = documents),
            "Bill deleted", target.name, billsChanged = true,
        )
    }

    fun setStatus(id: String, status: BillStatus) {
        val target = bill(id) ?: return
        val next = target.copy(
            status = status,
            // Keep snooze only while active.
            snoozedUntil = if (status == BillStatus.ACTIVE) target.snoozedUntil else null,
        )
        // The audit action comes from the status label; for example, a label of "Paused" gives
        // "Bill paused".
        commit(
            data.copy(bills = data.bills.map { if (it.id == id) next else it }),
            "Bill ${status.label.lowercase()}", target.name, billsChanged = true,
        )
    }

    fun snooze(id: String, days: Int, now: Long = DateUtil.now()) {
        val target = bill(id) ?: return
        // The snooze ends at reminderHour on the day that is `days` after the start of today; for
        // example, with days = 3 and reminderHour = 9 it ends at 09:00 three days from today.
        val until = DateUtil.atHour(DateUtil.addDays(DateUtil.startOfDay(now), days), settings.reminderHour)
        val next = target.copy(snoozedUntil = until)
        commit(
            data.copy(bills = data.bills.map { if (it.id == id) next else it }),
            "Reminder snoozed", "${target.name} · ${days}d", billsChanged = true,
        )
    }

    // ---- Ledger operations ----------------------------------------------------
    // Thin wrappers: compute a next state with LedgerOps, then commit it.

    /** Returns false if nothing was posted; otherwise whether the cycle settled. */
    fun recordPayment(
        billID: String, amount: BigDecimal, paidOn: Long = DateUtil.now(),
        method: String? = null, note: String = "", partial: Boolean, reference: String = "",
        receiptDocID: String? = null,
    ): Boolean {
        // A null result from LedgerOps means nothing was posted, so the method returns without a
        // commit.
        val result = LedgerOps.recordPayment(
            data, billID, amount, paidOn, partial = partial,
            method = method, reference = reference, note = note,
            receiptDocID = receiptDocID,
        ) ?: return false
        applyLedger(result, billsChanged = true)
        // The return value is true only when the payment closed the bill's cycle; a posted partial
        // payment can return false.
        return result.settled
    }

    fun skipCycle(billID: String, note: String = ""): Boolean {
        // The skip is recorded at the current time, and a null result leaves the data unchanged.
        val result = LedgerOps.skipCycle(data, billID, DateUtil.now(), note) ?: return false
        applyLedger(result, billsChanged = true)
        return true
    }

    private fun applyLedger(r: LedgerResult, billsChanged: Boolean = false) {
        // The audit text comes from LedgerResult, so each ledger operation sets its own action and
        // detail.
        commit(r.data, r.action, r.detail, billsChanged = billsChanged)
    }

    fun paymentsFor(billID: String): List<Payment> =
        data.payments.filter { it.billID == billID }.sortedByDescending { it.occurrenceDate ?: it.paidOn }

    // ---- Transactions ------------------------------------------------------------

    val transactions: List<Transaction> get() = data.transactions
    fun transaction(id: String): Transaction? = data.transactions.firstOrNull { it.id == id }

    /**
     * The list is rebuilt from the custom categories on every read.
     */
    val categories: List<BudgetCategory> get() = Categories.all(data.customCategories)

    fun categoryName(id: String): String? = Categories.name(id, data.customCategories)

    fun addTransaction(t: Transaction): Boolean {
        // Transaction changes leave billsChanged at false, so they never reschedule reminders.
        val result = LedgerOps.addTransaction(data, t) ?: return false
        applyLedger(result)
        return true
    }

    fun editTransaction(t: Transaction): Boolean {
        val result = LedgerOps.editTransaction(data, t) ?: return false
        applyLedger(result)
        return true
    }

    /** Applies the amount adjustment in a single commit. */
    fun adjustAmount(id: String, amount: BigDecimal, reason: String): Boolean {
        // The adjustment is stamped with the current time, and a null result means nothing was
        // changed.
        val result = LedgerOps.adjustAmount(data, id, amount, reason, DateUtil.now())
            ?: return false
        applyLedger(result)
        return true
    }

    fun deleteTransaction(id: String): Boolean {
        val result = LedgerOps.deleteTransaction(data, id) ?: return false
        applyLedger(result)
        return true
    }

    /** Budget summary for the given month. */
    fun budgetSummary(month: YearMonth): BudgetSummary = BudgetMath.summarize(data, month)

    /**
     * Returns the first budget for the category, or null if the category has none.
     */
    fun budgetFor(categoryID: String): CategoryBudget? =
        data.budgets.firstOrNull { it.categoryID == categoryID }
}
