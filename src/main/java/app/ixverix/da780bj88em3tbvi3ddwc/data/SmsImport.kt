/*
 * Converts bank and mobile-money messages into drafts the user can review, then into transactions,
 * and counts free imports per calendar month. drafts parses pasted text through SmsParser, flags
 * references that are already recorded or repeated within the paste, links spending to an active
 * bill and picks a category. transactionsFor and feeTransaction later turn an edited draft into a
 * main entry plus an optional fee entry. The quota lives in AppSettings.smsImports under the key
 * that monthKey builds; left reads it and countSaved increments it after saving.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale

/** Turns parsed statements into editable drafts and counts them against the monthly quota. */
object SmsImport {
    const val IMPORT_NOTE = "Imported from SMS"

    /**
     * Formats the month in the given zone as YearMonth text, which is the form countSaved parses
     * back, so a timestamp near midnight counts toward the user's local month.
     */
    fun monthKey(epochMillis: Long, zone: ZoneId): String =
        YearMonth.from(java.time.Instant.ofEpochMilli(epochMillis).atZone(zone)).toString()

    fun usedThisMonth(settings: AppSettings, epochMillis: Long, zone: ZoneId): Int =
        settings.smsImports[monthKey(epochMillis, zone)] ?: 0

    fun left(settings: AppSettings, isPremium: Boolean, epochMillis: Long, zone: ZoneId): Int? {
        // Premium users get null instead of a number, which marks no limit.
        if (isPremium) return null
        // 50 free imports a month.
        return (50 - usedThisMonth(settings, epochMillis, zone)).coerceAtLeast(0)
    }

    fun countSaved(settings: AppSettings, count: Int, epochMillis: Long, zone: ZoneId): AppSettings {
        // When nothing was saved the settings come back untouched, and stale months are not
        // trimmed either.
        if (count <= 0) return settings
        val key = monthKey(epochMillis, zone)
        // Entries from keepAfter onward are kept, which means the current month and the three
        // before it; older keys, and keys that fail to parse, are dropped.
        val keepAfter = YearMonth.parse(key).minusMonths(3)
        val trimmed = settings.smsImports.filterKeys { stored ->
            runCatching { !YearMonth.parse(stored).isBefore(keepAfter) }.getOrDefault(false)
        }
        // Adds to this month's trimmed count, so saving 4 and then 6 leaves 10 under the same key.
        return settings.copy(smsImports = trimmed + (key to ((trimmed[key] ?: 0) + count)))
    }

    fun drafts(text: String, data: WealthData, zone: ZoneId): List<SmsDraft> {
        val recorded = buildSet {
            // References are trimmed and upper-cased so matching ignores case, and blank ones are
            // left out, so a message without a reference never counts as recorded.
            for (txn in data.transactions) txn.reference.trim().uppercase().takeIf { it.isNotEmpty() }?.let(::add)
            for (payment in data.payments) payment.reference.trim().uppercase().takeIf { it.isNotEmpty() }?.let(::add)
        }
        // Dedupe inside one paste.
        val seen = HashSet<String>()
        // Each parse result yields exactly one draft, in order; unreadable results keep their
        // reason in unreadableReason and carry no amount or date.
        return SmsParser.parseAll(text, zone).map { result ->
            when (result) {
                is SmsReadResult.Unreadable ->
                    SmsDraft(
                        raw = result.raw,
                        parsed = null,
                        unreadableReason = result.reason,
                        title = "",
                        amount = null,
                        date = null,
                        categoryID = "other",
                        saveAs = SmsSaveAs.EXPENSE,
                    )
                is SmsReadResult.Read -> {
                    val sms = result.sms
                    val ref = sms.reference?.uppercase()
                    // The short-circuit matters here: a reference that is already recorded is
                    // never added to seen. Repeats within the paste are caught when seen.add
                    // returns false, so the first copy stays savable and only later copies are
                    // flagged.
                    val duplicate = ref != null && (ref in recorded || !seen.add(ref))
                    // Only outgoing spending can pay a bill; income, loan and savings moves never
                    // get one.
                    val bill = if (sms.kind.moneyIn || sms.kind.isLoanOrTransfer) null
                        else matchBill(sms, data.bills)
                    SmsDraft(
                        raw = sms.rawMessage,
                        parsed = sms,
                        unreadableReason = null,
                        title = titleFor(sms),
                        amount = sms.amount,
                        date = sms.occurredAt,
                        categoryID = bill?.let { Categories.forBill(it.category) } ?: suggestCategory(sms),
                        saveAs = if (duplicate || sms.kind.isLoanOrTransfer) SmsSaveAs.SKIP
                            else if (sms.kind.moneyIn) SmsSaveAs.INCOME else SmsSaveAs.EXPENSE,
                        duplicate = duplicate,
                        billMatchID = bill?.id,
                        recordAsBillPayment = bill != null && !duplicate,
                    )
                }
            }
        }
    }

    /**
     * Kinds without a fixed title fall back to the counterparty, or else to the source label plus
     * the lower-cased kind label, which ends in paybill for a PAYBILL message.
     */
    fun titleFor(sms: ParsedSms): String = when (sms.kind) {
        // The counterparty is appended after a middle dot when it is known; otherwise the title is
        // just Cash withdrawal.
        SmsKind.WITHDRAW -> "Cash withdrawal" + (sms.counterparty?.let { " · $it" } ?: "")
        SmsKind.AIRTIME -> "Airtime"
        SmsKind.LOAN -> sms.source.label + " loan"
        SmsKind.LOAN_REPAYMENT -> sms.source.label + " loan repayment"
        SmsKind.SAVINGS_IN -> "From " + sms.source.label
        SmsKind.SAVINGS_OUT -> "To " + sms.source.label
        else -> sms.counterparty ?: (sms.source.label + " " + sms.kind.label.lowercase())
    }

    /**
     * Checked in list order, and the first hit wins. Each pattern matches substrings without
     * regard to case, so a counterparty that contains both a transport keyword and a dining
     * keyword gets transport.
     */
    private val categoryHints: List<Pair<Regex, String>> = listOf(
        Regex("supermarket|naivas|carrefour|quickmart|chandarana|grocer|market|butchery|cleanshelf", RegexOption.IGNORE_CASE) to "groceries",
        Regex("petrol|fuel|shell|total ?energies|rubis|ola energy|uber|bolt|little cab|matatu|parking", RegexOption.IGNORE_CASE) to "transport",
        Regex("restaurant|cafe|coffee|java|kfc|pizza|chicken|grill|eatery|hotel", RegexOption.IGNORE_CASE) to "dining",
        Regex("hospital|clinic|pharmacy|chemist|medical|dental|lab", RegexOption.IGNORE_CASE) to "health",
        Regex("school|academy|college|university|fees", RegexOption.IGNORE_CASE) to "education",
        Regex("kplc|power|water|sewerage|zuku|safaricom home|faiba|internet|wifi|gas", RegexOption.IGNORE_CASE) to "utilities",
        Regex("netflix|showmax|spotify|dstv|gotv|youtube|apple|google", RegexOption.IGNORE_CASE) to "subscriptions",
        Regex("rent|apartment|estate|landlord", RegexOption.IGNORE_CASE) to "housing",
        Regex("insurance|jubilee|britam|cic|madison", RegexOption.IGNORE_CASE) to "insurance",
        Regex("church|tithe|offering|mosque|charity|harambee", RegexOption.IGNORE_CASE) to "giving",
        Regex("kra|itax|county|rates", RegexOption.IGNORE_CASE) to "taxes",
    )

    fun suggestCategory(sms: ParsedSms): String {
        // Incoming money only chooses among income categories, testing salary, then dividend, then
        // rent; a name containing ltd or limited counts as salary.
        if (sms.kind.moneyIn) {
            val name = sms.counterparty ?: ""
            return when {
                Regex("salary|payroll|ltd|limited", RegexOption.IGNORE_CASE).containsMatchIn(name) -> "salary"
                Regex("dividend", RegexOption.IGNORE_CASE).containsMatchIn(name) -> "dividends"
                Regex("rent", RegexOption.IGNORE_CASE).containsMatchIn(name) -> "rental"
                else -> "other_income"
            }
        }
        // These kinds ignore the counterparty entirely.
        if (sms.kind == SmsKind.AIRTIME) return "utilities"
        if (sms.kind == SmsKind.LOAN_REPAYMENT) return "loans"
        val name = sms.counterparty ?: ""
        // A missing counterparty becomes empty text, which no hint matches, so the result is
        // other.
        return categoryHints.firstOrNull { it.first.containsMatchIn(name) }?.second ?: "other"
    }

    /** The first active KES bill this message pays, by account or by name; null when none matches. */
    fun matchBill(sms: ParsedSms, bills: List<Bill>): Bill? {
        // Only active bills in KES are candidates.
        val open = bills.filter { it.status == BillStatus.ACTIVE && it.currency == CurrencyCode.KES }

        // An account of at least four characters that appears in a bill's payment method or notes
        // wins before any name matching is tried.
        sms.accountRef?.takeIf { it.length >= 4 }?.let { account ->
            open.firstOrNull { it.paymentMethod.contains(account, ignoreCase = true) || it.notes.contains(account, ignoreCase = true) }
                ?.let { return it }
        }

        val counterparty = sms.counterparty?.lowercase()?.trim() ?: ""
        // Counterparties shorter than three characters never match by name.
        if (counterparty.length < 3) return null
        // A bill matches when its provider or name contains the counterparty, or the counterparty
        // contains it, with both at least three characters; the first such bill in list order is
        // returned.
        return open.firstOrNull { bill ->
            listOf(bill.provider, bill.name).map { it.lowercase().trim() }.any { name ->
                name.length >= 3 && (counterparty.contains(name) || name.contains(counterparty))
            }
        }
    }

    /**
     * Variable bills are never partial; a fixed bill is partial when the amount is below what
     * remains this cycle.
     */
    fun isPartial(bill: Bill, amount: BigDecimal): Boolean =
        !bill.isVariable && amount < bill.remainingThisCycle

    /**
     * With keepOriginal set, the message text follows the note after a blank line.
     */
    fun notesFor(d: SmsDraft): String =
        if (d.keepOriginal) IMPORT_NOTE + "\n\n" + d.raw else IMPORT_NOTE

    /**
     * Empty when the draft has no parsed message.
     */
    fun methodFor(d: SmsDraft): String = d.parsed?.source?.label ?: ""

    /**
     * Truncates to midnight in the zone, so every entry for one day shares the same date.
     */
    private fun startOfDay(epochMillis: Long, id: ZoneId): Long =
        java.time.Instant.ofEpochMilli(epochMillis).atZone(id).toLocalDate().atStartOfDay(id).toInstant().toEpochMilli()

    fun transactionsFor(d: SmsDraft, zone: ZoneId): List<Transaction> {
        // Fee-only drafts bypass willSave and produce at most the fee entry.
        if (d.savesFeeOnly) return listOfNotNull(feeTransaction(d, zone))
        if (!d.willSave || d.problem != null) return emptyList()

        val result = mutableListOf<Transaction>()
        // Relies on savable, problem-free drafts having a date and an amount; the !! throws
        // otherwise.
        val transactionDate = startOfDay(d.date!!, zone)
        // When the draft is recorded as a bill payment, the main entry is left out here, but its
        // fee is still added below.
        val skipTransaction = d.recordAsBillPayment && d.billMatchID != null
        if (!skipTransaction) {
            result += Transaction(
                kind = if (d.saveAs == SmsSaveAs.INCOME) TxnKind.INCOME else TxnKind.EXPENSE,
                title = d.title.trim(),
                date = transactionDate,
                amount = d.amount!!,
                currency = CurrencyCode.KES,
                categoryID = d.categoryID,
                method = methodFor(d),
                reference = d.parsed?.reference ?: "",
                notes = notesFor(d),
            )
        }
        // The fee follows the main entry, so the list holds zero, one or two items.
        feeTransaction(d, zone)?.let { result += it }
        return result
    }

    fun feeTransaction(d: SmsDraft, zone: ZoneId): Transaction? {
        // A fee needs an amount, includeFee switched on, a readable message and a date.
        if (d.fee == null || !d.includeFee || d.isUnreadable || d.date == null) return null
        val parsed = d.parsed ?: return null
        val service = when (parsed.source) {
            SmsSource.FULIZA -> "Fuliza access fee"
            SmsSource.MSHWARI -> "M-Shwari loan fee"
            else -> parsed.source.label + " charges"
        }
        // Fees from FULIZA and MSHWARI go to loans. The reference gains a -FEE suffix, so the fee
        // entry never shares the main entry's reference.
        return Transaction(
            kind = TxnKind.EXPENSE,
            title = service,
            date = startOfDay(d.date!!, zone),
            amount = d.fee!!,
            currency = CurrencyCode.KES,
            categoryID = if (parsed.source == SmsSource.FULIZA || parsed.source == SmsSource.MSHWARI) "loans" else "other",
            method = parsed.source.label,
            reference = parsed.reference?.let { "$it-FEE" } ?: "",
            notes = IMPORT_NOTE,
        )
    }
}
