/*
 * Upgrades stored WealthData snapshots to CURRENT by running version steps in order, and each step
 * stamps its own schemaVersion so the next check sees the new value. preserves compares record
 * counts across a migration, and the rebase functions move stored epoch millis so their wall-clock
 * date and time survive a zone change.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.time.Instant
import java.time.ZoneId

// Migration framework: a chain of steps keyed off schemaVersion.
object Migrations {
    const val CURRENT = 3

    const val PLAN_RESET_NOTICE =
        "Paid plans aren't available yet, so your account is back on the Free plan. " +
            "Every record you saved is still here and can be viewed and edited. " +
            "Adding more above the Free limits is paused, and documents you already " +
            "added can still be opened."

    // The full migration chain, run in order from whatever schemaVersion the
    // persisted snapshot carries.
    fun migrate(data: WealthData, legacyZone: String, now: Long = System.currentTimeMillis()): WealthData {
        var d = data
        // The steps add up: a version 1 snapshot runs v1ToV2, which sets 2, then v2ToV3, while a
        // snapshot at 3 or above comes back unchanged.
        if (d.schemaVersion < 2) d = v1ToV2(d, legacyZone, now)
        if (d.schemaVersion < 3) d = v2ToV3(d)
        return d
    }

    /**
     * Expense split: every non-skipped payment with a positive amount that no
     * transaction links to yet becomes an expense transaction. Payments that
     * already have a linked transaction are skipped, so re-running adds nothing.
     */
    fun v2ToV3(data: WealthData): WealthData {
        // A set makes each payment check below a constant-time lookup.
        val migratedIds = data.transactions.mapNotNull { it.linkedPaymentID }.toSet()
        val pending = data.payments.filter {
            // signum() > 0 leaves out zero and negative amounts, so a 0.00 payment yields no
            // expense.
            !it.skipped && it.amount.signum() > 0 && it.id !in migratedIds
        }
        val added = pending.map { LedgerOps.expenseFor(it) }
        return data.copy(
            schemaVersion = 3,
            transactions = data.transactions + added
        )
    }

    // Migration safety gate: record counts must not drop.
    fun preserves(old: WealthData, new: WealthData): Boolean =
        new.bills.size == old.bills.size &&
            new.payments.size == old.payments.size &&
            new.holdings.size == old.holdings.size &&
            new.goals.size == old.goals.size &&
            new.cashFlow.size == old.cashFlow.size &&
            new.documents.size == old.documents.size &&
            new.transactions.size >= old.transactions.size &&
            new.customCategories.size >= old.customCategories.size &&
            new.budgets.size >= old.budgets.size

    // Migration step v1 → v2: plan reset + timezone stamping.
    fun v1ToV2(data: WealthData, legacyZone: String, now: Long): WealthData {
        var d = data
        var audit = d.audit
        var s = d.settings
        // An existing zone is kept, and legacyZone only fills a missing one.
        if (s.timeZone == null) s = s.copy(timeZone = legacyZone)
        if (s.legacyPlan.isPaid) {
            // The entry goes at the front, so the newest audit entry stays first.
            audit = listOf(
                AuditEntry(
                    date = now, action = "Plan changed",
                    detail = "${s.legacyPlan.label} → Free (paid plans are coming soon)"
                )
            ) + audit
            // Only paid legacy plans are reset and given the notice, while a free plan gets just
            // the zone and version change.
            s = s.copy(legacyPlan = WealthPlan.FREE, pendingNotice = PLAN_RESET_NOTICE)
        }
        d = d.copy(settings = s, audit = audit, schemaVersion = 2)
        return d
    }

    // Rebase a wall-clock instant from one zone to another (same date and
    // time of day).
    fun rebase(epochMillis: Long, from: ZoneId, to: ZoneId): Long {
        // 09:00 on a date in from becomes 09:00 on the same date in to; in a gap of to the time
        // moves forward by the gap length, and in an overlap the earlier offset is used.
        val fromZdt = Instant.ofEpochMilli(epochMillis).atZone(from)
        return fromZdt.toLocalDateTime().atZone(to).toInstant().toEpochMilli()
    }

    /**
     * Reinterpret the persisted bill, transaction, goal and holding dates
     * from `from` to `to`, keeping their wall-clock values.
     */
    fun rebaseDates(data: WealthData, from: ZoneId, to: ZoneId): WealthData {
        // Equal zones return the same instance without copying.
        if (from == to) return data
        val bills = data.bills.map { b ->
            b.copy(
                anchorDate = rebase(b.anchorDate, from, to),
                snoozedUntil = b.snoozedUntil?.let { rebase(it, from, to) },
                startDate = b.startDate?.let { rebase(it, from, to) },
                endDate = b.endDate?.let { rebase(it, from, to) }
            )
        }
        val transactions = data.transactions.map { t -> t.copy(date = rebase(t.date, from, to)) }
        val goals = data.goals.map { g -> g.copy(targetDate = g.targetDate?.let { rebase(it, from, to) }) }
        val holdings = data.holdings.map { h -> h.copy(dueDate = h.dueDate?.let { rebase(it, from, to) }) }
        // Fields not listed, such as payments and cashFlow, keep their original epoch values.
        return data.copy(bills = bills, holdings = holdings, goals = goals, transactions = transactions)
    }
}
