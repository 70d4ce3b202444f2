/*
 * Turns pasted mobile-money and bank SMS text into ParsedSms records wrapped in SmsReadResult. The
 * `split` method cuts the text into single messages, and `parse` routes each message to a
 * source-specific parser. The parsers share the same stateless helpers. `mainAmount`, `fee`,
 * `balance`, `date` and `cleanName` pull values out using precompiled regexes held on the object.
 * Order matters in two places: the failure check runs before any routing, and the keyword checks
 * in `parse` and in each parser are tried top to bottom, so the first matching branch wins.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

/**
 * Turns a pasted block of M-Pesa / bank SMS messages into structured [ParsedSms]
 * records. Pure Kotlin (no Android dependencies) so it is fully unit-testable.
 *
 * Design notes:
 *  - Message boundaries are detected by a leading M-Pesa transaction code
 *    ("QKJ8RPXNR8 Confirmed" / "TID: STG4XKQ9NM") or a blank-line gap.
 *  - Each message is routed to a source-specific parser (Fuliza, M-Shwari,
 *    Airtel, M-Pesa, banks) based on keywords, then classified by its verbs.
 *  - Amounts, fees and balances are extracted with regexes that accept the
 *    "Ksh" / "Kshs" / "KES" / "KSH" prefixes.
 *  - Failed / reversed transactions are flagged as Unreadable so they never
 *    move money.
 */
object SmsParser {

    // Hard cap on how much pasted text is processed.
    const val MAX_INPUT_CHARS = 40_000

    /**
     * Used both to collapse runs of whitespace inside a message and by cleanName to split words.
     */
    private val ws = Regex("\\s+")
    /**
     * Group 1 is the ten-character code at the very start of a message, and it is read by the
     * mpesa, fuliza and mshwari parsers. Because of the ^ anchor, a code that appears later in the
     * text is not matched.
     */
    private val mpesaStart = Regex("^([A-Z0-9]{10})\\s+confirmed", RegexOption.IGNORE_CASE)
    /** Lookahead boundary before a new transaction code or an Airtel "TID:" line. */
    private val splitter = Regex(
        "(?=\\b[A-Z0-9]{10}\\s+[Cc]onfirmed)|(?=\\bTID[:\\s])"
    )

    // ---- Public API ----------------------------------------------------

    /** Splits a pasted blob into individual message strings. */
    fun split(text: String): List<String> {
        // Cap the input and normalise line endings before splitting.
        val bounded = text
            .take(MAX_INPUT_CHARS)
            .replace("\r\n", "\n")
        // Splitting happens in two passes: first at blank lines, then at each
        // code-plus-"confirmed" or TID boundary found by `splitter`. After that, whitespace is
        // collapsed and chunks shorter than 12 characters are dropped, which discards stray
        // fragments and empty pieces.
        return bounded
            .split(Regex("\\n\\s*\\n")) // blank-line boundaries first
            // A blank-line split can leave more than one message fused into a
            // single chunk. Split again at every new transaction code or TID
            // so each message is parsed on its own.
            .flatMap { chunk -> splitter.split(chunk) }
            .map { it.replace(ws, " ").trim() }
            .filter { it.length >= 12 }
    }

    /** Parses every message in a pasted blob. */
    fun parseAll(text: String, zone: ZoneId): List<SmsReadResult> =
        split(text).map { parse(it, zone) }

    /** Parses a single message. Always returns a result. */
    fun parse(message: String, zone: ZoneId): SmsReadResult {
        // The message is normalised again here because `parse` is public and may receive text that
        // never went through `split`.
        val msg = message.replace(ws, " ").trim()
        // Keyword routing uses this lowercased copy. Name and amount extraction still use `msg` so
        // that the original casing is kept.
        val l = msg.lowercase()

        // This check comes before any routing, so a message mentioning "failed" or "reversed" is
        // never parsed, even if it also contains a valid amount and a known source keyword.
        if (Regex(
                "\\bfailed\\b|insufficient funds|not enough|was not successful|declined|reversed"
            ).containsMatchIn(l)
        ) {
            // The reason text shown here is the only thing that tells this case apart from the
            // generic Unreadable result at the end of the method.
            return SmsReadResult.Unreadable(
                msg,
                "This looks like a failed or reversed transaction, so nothing moved."
            )
        }

        // The branch order decides the source. The fuliza and mshwari keywords are tested before
        // the code-prefix check, so such messages go to their own parsers even when they start
        // with a transaction code.
        val parsed: ParsedSms? = when {
            l.contains("fuliza") -> fuliza(msg, l, zone)
            l.contains("m-shwari") || l.contains("mshwari") -> mshwari(msg, l, zone)
            // The TID test uses `msg` with IGNORE_CASE and the ^ anchor, so it only matches when
            // the message starts with TID.
            l.contains("airtel") || Regex("^tid[:\\s]", RegexOption.IGNORE_CASE).containsMatchIn(msg) ->
                airtel(msg, l, zone)
            // Only messages that begin with a code followed by "confirmed" reach mpesa at this
            // point. Messages that merely mention m-pesa are held back until after the bank
            // checks.
            mpesaStart.containsMatchIn(msg) -> mpesa(msg, l, zone)
            // bankSource is evaluated twice; the !! is sound because the same input has just been
            // shown to be non-null.
            bankSource(l) != null -> bank(msg, bankSource(l)!!, zone)
            // Messages that mention m-pesa but have no leading code land here, so `code` inside
            // mpesa ends up null.
            l.contains("m-pesa") -> mpesa(msg, l, zone)
            // generic bank-ish message without a known bank name
            Regex("\\b(account|a/c|acc)\\b").containsMatchIn(l) ->
                bank(msg, SmsSource.BANK, zone)
            else -> null
        }

        // Any parser returning null, whether from a missing amount or no matching verb, becomes
        // this single Unreadable reason.
        return parsed?.let { SmsReadResult.Read(it) }
            ?: SmsReadResult.Unreadable(
                msg,
                "Couldn't find a clear amount and direction in this message."
            )
    }

    // ---- M-Pesa ---------------------------------------------------------

    private fun mpesa(msg: String, l: String, zone: ZoneId): ParsedSms? {
        // This is null when the message was routed through the plain m-pesa keyword branch instead
        // of the code prefix.
        val code = mpesaStart.find(msg)?.groupValues?.get(1)?.uppercase()
        // If no amount survives the balance and fee filtering, the whole message is treated as
        // unreadable.
        val amount = mainAmount(msg) ?: return null

        // Both vals are assigned exactly once in every non-returning branch of the `when` below.
        val kind: SmsKind
        val name: String?
        var account: String? = null

        // Branches are ordered so that the pay-bill pattern is tested before the plain "sent to"
        // branch. A pay-bill message also contains "sent to" and would otherwise be classed as
        // SENT.
        when {
            l.contains("you have received") || Regex(
                "\\breceived ksh",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(msg) -> {
                kind = SmsKind.RECEIVED
                // The name runs lazily from "from" up to " on <digit>", skipping an optional 9 to
                // 13 digit number before "on", so a phone number is not included in the name.
                name = group(msg, "from\\s+(.+?)\\s+(?:\\+?\\d{9,13}\\s+)?on\\s+\\d")
            }

            l.contains("withdraw") -> {
                kind = SmsKind.WITHDRAW
                // An optional leading "<digits> - " agent prefix is skipped. The name stops at
                // "new m-pesa" or at " on <digit>".
                name = group(msg, "from\\s+(?:\\d+\\s*-\\s*)?(.+?)\\s+(?:new m-pesa|on\\s+\\d)")
            }

            l.contains("of airtime") || l.contains("airtime for") -> {
                kind = SmsKind.AIRTIME
                name = "Airtime"
            }

            l.contains("paid to") -> {
                kind = SmsKind.TILL
                // The optional \. lets a trailing period before " on" fall outside the captured
                // name.
                name = group(msg, "paid to\\s+(.+?)\\.?\\s+on\\s+\\d")
            }

            // Uses the original-case message with IGNORE_CASE rather than `l`, so it has the same
            // effect as a lowercase test.
            Regex("sent to .+? for account", RegexOption.IGNORE_CASE).containsMatchIn(msg) -> {
                kind = SmsKind.PAYBILL
                name = group(msg, "sent to\\s+(.+?)\\s+for account")
                // The account reference is the first non-space token after "for account", without
                // a trailing period.
                account = group(msg, "for account\\s+(\\S+?)\\.?\\s+on\\s")
            }

            l.contains("sent to") -> {
                kind = SmsKind.SENT
                name = group(msg, "sent to\\s+(.+?)\\s+(?:\\+?\\d{9,13}\\s+)?on\\s+\\d")
            }

            else -> return null
        }

        // `account` is only non-null for PAYBILL; every other kind leaves it as null.
        return ParsedSms(
            source = SmsSource.MPESA,
            kind = kind,
            amount = amount,
            counterparty = name?.let { cleanName(it) },
            accountRef = account,
            reference = code,
            occurredAt = date(msg, zone),
            fee = fee(msg),
            balance = balance(msg),
            rawMessage = msg
        )
    }

    // ---- Fuliza ---------------------------------------------------------

    private fun fuliza(msg: String, l: String, zone: ZoneId): ParsedSms? {
        // Reads the leading transaction code if there is one; otherwise it stays null.
        val code = mpesaStart.find(msg)?.groupValues?.get(1)?.uppercase()

        return when {
            // For a loan notice, the amount comes from the phrase itself rather than from
            // mainAmount, which could pick up an earlier amount in the message.
            l.contains("fuliza m-pesa amount is") -> {
                // The amount pattern here mirrors amountRx but is anchored right after the phrase.
                val m = Regex(
                    "fuliza m-pesa amount is\\s*(?:Kshs?|KES)\\.?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
                    RegexOption.IGNORE_CASE
                ).find(msg)
                // A null match makes this let yield null, so the result is unreadable.
                m?.groupValues?.get(1)?.let {
                    // This return exits fuliza itself, not just the lambda, whenever money rejects
                    // the value, for example a zero amount.
                    val amt = money(it) ?: return null
                    ParsedSms(
                        SmsSource.FULIZA, SmsKind.LOAN, amt, "Fuliza M-Pesa", null, code,
                        date(msg, zone), fee(msg), balance(msg), msg
                    )
                }
            }

            // Repayments, including "used to" messages.
            Regex(
                "pay (?:your )?outstanding fuliza|repaid|fully paid|partially pa",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(msg) || l.contains("used to") -> {
                // Repayment messages use the first amount that is not a balance or fee.
                val amt = mainAmount(msg) ?: return null
                ParsedSms(
                    SmsSource.FULIZA, SmsKind.LOAN_REPAYMENT, amt, "Fuliza M-Pesa", null, code,
                    date(msg, zone), fee(msg), balance(msg), msg
                )
            }

            else -> null
        }
    }

    // ---- M-Shwari -------------------------------------------------------

    private fun mshwari(msg: String, l: String, zone: ZoneId): ParsedSms? {
        // The code lookup here mirrors the one in fuliza: it takes the leading transaction code,
        // or null.
        val code = mpesaStart.find(msg)?.groupValues?.get(1)?.uppercase()
        val amount = mainAmount(msg) ?: return null

        // The repayment check runs before the disbursal check. That way a loan message containing
        // both "received" and "payment" counts as LOAN_REPAYMENT.
        val kind: SmsKind = when {
            l.contains("loan") && Regex(
                "repa|paid|payment",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(msg) -> SmsKind.LOAN_REPAYMENT

            l.contains("loan") && Regex(
                "credited|approved|disbursed|received|sent to your m-pesa",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(msg) -> SmsKind.LOAN

            // "m-?shwari" accepts the name both with and without the hyphen.
            Regex("transferred to m-?shwari", RegexOption.IGNORE_CASE).containsMatchIn(msg) ->
                SmsKind.SAVINGS_OUT

            // Money moving out of the savings account into the wallet counts as SAVINGS_IN; the
            // opposite direction, matched just above, counts as SAVINGS_OUT.
            Regex("transferred from m-?shwari", RegexOption.IGNORE_CASE).containsMatchIn(msg) ->
                SmsKind.SAVINGS_IN

            else -> return null
        }

        // The counterparty is always the fixed label and the account reference is always null.
        return ParsedSms(
            SmsSource.MSHWARI, kind, amount, "M-Shwari", null, code,
            date(msg, zone), fee(msg), balance(msg), msg
        )
    }

    // ---- Airtel Money ---------------------------------------------------

    private fun airtel(msg: String, l: String, zone: ZoneId): ParsedSms? {
        // The captured ID must start and end with a letter or digit, but may contain dots in
        // between. A sentence-ending period is therefore left out.
        val code = group(
            msg,
            "(?:TID|Txn ID|Trans(?:action)? ID)[:\\s]+([A-Z0-9][A-Z0-9.]*[A-Z0-9])"
        )?.uppercase()
        // With no usable amount the result is null, and parse turns that into Unreadable.
        val amount = mainAmount(msg) ?: return null

        val kind: SmsKind
        val name: String?

        when {
            // These checks are plain substring tests on `l` in a fixed order. A message that
            // contains "received" anywhere is always RECEIVED, even if it also says "sent".
            l.contains("received") -> {
                kind = SmsKind.RECEIVED
                // The name may end at " on <digit>", at a period or at a comma, because
                // Airtel-style messages punctuate differently from M-Pesa ones.
                name = group(msg, "from\\s+(.+?)\\s+(?:\\+?\\d{9,13}\\s+)?(?:on\\s+\\d|\\.|,)")
            }

            // "paid" is tested before "sent", so "paid ... sent" text is treated as PAYMENT.
            l.contains("paid") || l.contains("payment") -> {
                kind = SmsKind.PAYMENT
                // The lazy .*? skips any words between the verb and "to", for example an amount.
                name = group(
                    msg,
                    "(?:paid|payment)\\b.*?\\s+to\\s+(.+?)\\s+(?:\\+?\\d{9,13}\\s+)?(?:on\\s+\\d|\\.|,)"
                )
            }

            l.contains("sent") -> {
                kind = SmsKind.SENT
                // The recipient is taken after the first "to" found in the message.
                name = group(msg, "to\\s+(.+?)\\s+(?:\\+?\\d{9,13}\\s+)?(?:on\\s+\\d|\\.|,)")
            }

            l.contains("airtime") -> {
                kind = SmsKind.AIRTIME
                name = "Airtime"
            }

            l.contains("withdraw") -> {
                kind = SmsKind.WITHDRAW
                // Withdrawals name the agent after either "from" or "at".
                name = group(msg, "(?:from|at)\\s+(.+?)\\s+(?:on\\s+\\d|\\.|,)")
            }

            else -> return null
        }

        // The same cleanName normalisation as in mpesa is applied to the counterparty.
        return ParsedSms(
            SmsSource.AIRTEL, kind, amount, name?.let { cleanName(it) }, null, code,
            date(msg, zone), fee(msg), balance(msg), msg
        )
    }

    // ---- Banks ----------------------------------------------------------

    private fun bankSource(l: String): SmsSource? = when {
        // The \b word boundaries stop a bank keyword from matching when it is only part of a
        // longer word.
        Regex("\\bequity\\b").containsMatchIn(l) -> SmsSource.EQUITY
        Regex("\\bkcb\\b").containsMatchIn(l) -> SmsSource.KCB
        Regex("\\bncba\\b").containsMatchIn(l) -> SmsSource.NCBA
        // This matches "coop", "co-op", "cooperative" and "co-operative".
        Regex("\\bco-?op(?:erative)?\\b").containsMatchIn(l) -> SmsSource.COOP
        else -> null
    }

    /**
     * The source is passed in by parse: a named bank, or SmsSource.BANK for a generic account
     * message.
     */
    private fun bank(msg: String, source: SmsSource, zone: ZoneId): ParsedSms? {
        // The amount is checked first, so a message with no amount is rejected even if it has
        // direction verbs.
        val amount = mainAmount(msg) ?: return null

        // Each match gives the position of the earliest direction keyword of its kind.
        val debitMatch = debitRx.find(msg)
        val creditMatch = creditRx.find(msg)
        // A message with an amount but no direction verb at all is dropped.
        if (debitMatch == null && creditMatch == null) return null

        // Whichever keyword appears first in the message decides the
        // direction; otherwise it is a debit.
        val incoming = when {
            // Example: in "KES 500 received from X, paid via ...", "received" sits at an earlier
            // index than "paid", so the message is incoming.
            debitMatch == null -> true
            creditMatch == null -> false
            else -> creditMatch.range.first < debitMatch.range.first
        }

        // Pick the party in the direction that matches the verb. A debit
        // names the recipient ("... paid to X"); a credit names the sender
        // ("received ... from X").
        val raw = if (incoming) {
            // The negative lookahead rejects phrases like "from your account" or "from a/c". The
            // name is 2 to 40 characters, ending lazily at " on", " at <digit>", a period, a
            // comma, "ref" or the end of the message.
            group(
                msg,
                "\\bfrom\\s+(?!your\\b|you\\b|a/c\\b|acc(?:ount)?\\b|the\\b|\\d)" +
                    "(.{2,40}?)(?=\\s+on\\b|\\s+at\\s+\\d|\\.\\s|\\.$|,|\\s+ref\\b|\\s+ref[:.]|$)"
            )
        } else {
            // Same bounds as the incoming pattern, but anchored on "to" or "at" instead of "from".
            group(
                msg,
                "\\b(?:to|at)\\s+(?!your\\b|you\\b|a/c\\b|acc(?:ount)?\\b|the\\b|\\d)" +
                    "(.{2,40}?)(?=\\s+on\\b|\\s+at\\s+\\d|\\.\\s|\\.$|,|\\s+ref\\b|\\s+ref[:.]|$)"
            )
        }

        // Requires at least six letters or digits after the label, so short words after "ref" are
        // not taken as references.
        val reference = group(
            msg,
            "\\b(?:ref(?:erence)?|txn(?: id)?|transaction id)(?:\\s*(?:number|no))?[\\s.:#]*([A-Z0-9]{6,})"
        )?.uppercase()

        // Incoming maps to BANK_CREDIT and outgoing to BANK_DEBIT.
        val kind = if (incoming) SmsKind.BANK_CREDIT else SmsKind.BANK_DEBIT

        // A name that is blank or starts with a digit is not a counterparty — drop it.
        val counterparty = raw
            ?.let { cleanName(it) }
            ?.takeIf { it.isNotBlank() && !it[0].isDigit() }

        // No accountRef is set, so the constructor default applies.
        return ParsedSms(
            source = source,
            kind = kind,
            amount = amount,
            counterparty = counterparty,
            reference = reference,
            occurredAt = date(msg, zone),
            fee = fee(msg),
            balance = balance(msg),
            rawMessage = msg
        )
    }

    // ---- Extraction helpers ---------------------------------------------

    private val debitRx =
        Regex("\\b(debited|withdrawn|withdrawal|paid|payment|purchase|sent|transferred to)\\b",
            RegexOption.IGNORE_CASE)
    /**
     * Only these credit verbs are compared against debitRx positions in bank.
     */
    private val creditRx =
        Regex("\\b(credited|received|deposit(?:ed)?)\\b", RegexOption.IGNORE_CASE)

    /**
     * The pattern is compiled on every call with IGNORE_CASE. Group 1 is returned trimmed, or null
     * if it is blank.
     */
    private fun group(msg: String, pattern: String): String? {
        val m = Regex(pattern, RegexOption.IGNORE_CASE).find(msg) ?: return null
        // Callers must put the wanted value in the first capture group.
        return m.groupValues[1].trim().takeIf { it.isNotBlank() }
    }

    /**
     * Example: "1,250.50" becomes 1250.50. Zero, negative or non-numeric text gives null.
     */
    private fun money(s: String): BigDecimal? {
        val normalized = s.replace(",", "")
        return normalized.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
    }

    /**
     * Group 1 is the number without its currency prefix: a leading digit, optional commas, and up
     * to two decimals.
     */
    private val amountRx = Regex(
        "(?:Kshs?|KES|KSH)\\.?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
        RegexOption.IGNORE_CASE
    )
    /**
     * The $ anchor ties the keyword to the end of the preceding window. Between the keyword and
     * the amount there may be up to 22 characters with no digits in them.
     */
    private val contextWords = Regex(
        "(balance|bal\\b|bal:|bal\\.|avail|limit|outstanding|transaction cost|cost|fee|charge|excise|duty|daily)[^0-9]{0,22}$",
        RegexOption.IGNORE_CASE
    )

    /** The base transaction amount, ignoring amounts that are clearly balances/fees. */
    fun mainAmount(m: String): BigDecimal? {
        // Example: in "Ksh100 sent ... balance is Ksh900", Ksh100 has no context word before it
        // and is returned. If a message opens with "balance Ksh900", that match is skipped.
        for (match in amountRx.findAll(m)) {
            val start = match.range.first
            // Only the 30 characters before the match are inspected, clipped at the start of the
            // string.
            val before = m.substring(maxOf(0, start - 30), start)
            if (contextWords.containsMatchIn(before)) continue
            // The first amount not skipped decides the result. If money rejects it, null is
            // returned without trying later amounts.
            return money(match.groupValues[1])
        }
        return null
    }

    /**
     * The label must be followed by a currency prefix, optionally with ":", ",", "of" or "is" in
     * between.
     */
    private val feeRx = Regex(
        "(?:transaction cost|access fee(?: charged)?|facility fee|charges?|fee)[,:]?\\s*(?:of\\s*|is\\s*)?" +
            "(?:Kshs?|KES|KSH)\\.?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Only the first fee-like amount in the message is used.
     */
    fun fee(m: String): BigDecimal? = feeRx.find(m)?.let { money(it.groupValues[1]) }

    /**
     * The "balance is" and "available bal" forms are listed before the bare "bal" form.
     */
    private val balanceRx = Regex(
        "(?:balance is|avail(?:able)?\\.? bal(?:ance)?|bal(?:ance)?)[:.]?\\s*(?:Kshs?|KES|KSH)\\.?\\s*" +
            "([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
        RegexOption.IGNORE_CASE
    )

    /**
     * The first match wins. Unlike money, this keeps zero values, so a balance of 0 is returned as
     * 0.
     */
    fun balance(m: String): BigDecimal? =
        balanceRx.findAll(m).firstOrNull()?.groupValues?.get(1)?.replace(",", "")?.toBigDecimalOrNull()

    /**
     * The month number is the list index plus one.
     */
    private val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /**
     * Captures are the day, a month given as digits or a three-letter name, a four- or two-digit
     * year, and an optional time with "at", minutes, ignored seconds and am/pm.
     */
    private val dateRx = Regex(
        "\\b(\\d{1,2})[/\\-.](\\d{1,2}|[A-Za-z]{3})[/\\-.](\\d{4}|\\d{2})\\b" +
            "(?:\\s*(?:at\\s*)?(\\d{1,2}):(\\d{2})(?::\\d{2})?\\s*([AaPp][Mm])?)?"
    )

    /** First valid inline date+time as epoch ms, in the given zone. */
    fun date(m: String, zone: ZoneId): Long? {
        // Matches that are due dates or not real dates are skipped, so the first usable date in
        // the message wins.
        for (match in dateRx.findAll(m)) {
            // Skip dates preceded by "due" (payment due dates).
            val preceding = m.substring(maxOf(0, match.range.first - 8), match.range.first).lowercase()
            if (preceding.contains("due")) continue
            // Optional groups that did not take part in the match come back as empty strings,
            // which the parsing below treats as missing.
            val (dStr, monStr, yStr, hStr, miStr, meridiem) = match.destructured
            val d = dStr.toIntOrNull() ?: continue
            // Example: "Mar" gives index 2 plus 1, which is 3. An unknown name gives -1 plus 1,
            // which is 0, and the match is skipped.
            val mon = monStr.toIntOrNull()
                ?: (months.indexOf(monStr.lowercase()) + 1).takeIf { it > 0 }
                ?: continue
            var y = yStr.toInt()
            // A two-digit year nn is read as 20nn.
            if (yStr.length == 2) y += 2000
            // Impossible dates, such as day 31 of month 2, make LocalDate.of throw, and the match
            // is skipped.
            val date = runCatching { LocalDate.of(y, mon, d) }.getOrNull() ?: continue
            // A date with no time resolves to midnight in `zone`.
            var h = hStr.toIntOrNull() ?: 0
            val min = miStr.toIntOrNull() ?: 0
            // Example: 12 am becomes hour 0, 12 pm stays 12, and 3 pm becomes 15.
            if (meridiem.isNotEmpty()) {
                val pm = meridiem.lowercase() == "pm"
                if (h == 12) h = 0
                if (pm) h += 12
            }
            // Values such as 25:00, or 13 pm (which becomes 25), are rejected here before
            // LocalTime.of is called.
            if (h !in 0..23 || min !in 0..59) continue
            return LocalDateTime.of(date, LocalTime.of(h, min))
                .atZone(zone).toInstant().toEpochMilli()
        }
        return null
    }

    /**
     * Example: "CITY SHOP." becomes "City Shop". "TV" stays uppercase because it has no vowel, and
     * tokens made only of digits, such as "0712", are kept as they are.
     */
    fun cleanName(s: String): String {
        val trimmed = s.trim().trimEnd('.', ',', ';', ':')
        return trimmed.replace(ws, " ")
            .split(" ")
            .joinToString(" ") { w ->
                when {
                    // Tokens with no letters at all are returned exactly as they were.
                    w.none { it.isLetter() } -> w // digits, codes
                    else -> {
                        val low = w.lowercase()
                        when {
                            // "y" counts as a vowel here, and title-casing uses Locale.ROOT so the
                            // output does not depend on the device locale.
                            low.any { it in "aeiouy" } ->
                                low.replaceFirstChar { it.titlecase(Locale.ROOT) }

                            // Words without vowels are treated as acronyms ("NCBA").
                            else -> w.uppercase()
                        }
                    }
                }
            }
    }
}
