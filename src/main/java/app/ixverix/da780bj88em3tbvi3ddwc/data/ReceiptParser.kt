/*
 * Turns free-form receipt text into a ReceiptDraft by trimming lines, dropping blank ones and
 * running separate finders for merchant, date, total, currency and items. findTotal runs first,
 * because the index of the line it picks steers the others. findCurrency prefers the code printed
 * on that line, and findItems reads only the rows above it. Money figures always pass through
 * amountsIn, which blanks out dates and times before matching amountRe and normalizing each token
 * with parseAmount. Each finder returns a Read marked CONFIDENT or CHECK, or Read.none() when
 * nothing fits.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.LocalDate
import java.util.Locale

/**
 * Pulls structured fields out of receipt text.
 *
 * Each field is found with a simple rule. When two patterns or two hints
 * disagree, the best guess is kept but marked [Confidence.CHECK].
 */
object ReceiptParser {

    /**
     * The alternatives are tried in order: comma-grouped thousands with optional decimals
     * ("1,234.50"), dot decimals ("450.00"), a comma followed by exactly two digits ("450,00"),
     * then a bare integer. The lookarounds stop a match from starting or ending inside a longer
     * number.
     */
    private val amountRe = Regex("""(?<![\d.,])(\d{1,3}(?:,\d{3})+(?:\.\d{1,2})?|\d+\.\d{1,2}|\d+,\d{2}(?!\d)|\d+)(?![\d])""")
    private val isoDate = Regex("""\b(20\d{2})[-/.](\d{1,2})[-/.](\d{1,2})\b""")
    /**
     * Years of two to four digits match here, and findDate later drops three-digit years.
     */
    private val dmyDate = Regex("""\b(\d{1,2})[-/.](\d{1,2})[-/.](\d{2,4})\b""")
    private val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    /**
     * Only the first three letters of the month word are compared against months, so "Sept" and
     * "September" both map to September.
     */
    private val dMonY = Regex("""\b(\d{1,2})(?:st|nd|rd|th)?[ -]+([A-Za-z]{3,9})[ ,.-]+(\d{4})\b""")
    private val monDY = Regex("""\b([A-Za-z]{3,9})[ .]+(\d{1,2})(?:st|nd|rd|th)?,?[ ]+(\d{4})\b""")

    // Two tiers: strong labels are tried first; the bare "total" label is only
    // used when no strong label matched, since it also appears in rows like
    // "Total Items: 3" or "Total Tax: 12.50".
    private val strongTotal = listOf(
        "grand total", "total due", "amount due", "balance due", "total amount",
        "amount payable", "total payable", "total kes", "total ksh",
    )
    private val weakTotal = listOf("total")
    /**
     * A line containing any of these is never a total candidate, even when it also carries a
     * strong label.
     */
    private val notTotal = listOf(
        "subtotal", "sub total", "sub-total", "total tax", "tax total", "vat",
        "total items", "items total", "total qty", "total quantity",
        "savings", "discount", "change", "tendered", "cash", "points",
    )
    /**
     * These are matched as whole words, so "pin" leaves "Pineapple" rows alone; a digit may touch
     * one, as in "VAT16%". "subtotal" and "taxable" are listed so those rows are still dropped.
     */
    private val skipItem = listOf(
        "total", "subtotal", "tax", "taxable", "vat", "change", "cash", "card", "tendered", "balance",
        "discount", "pin", "till", "tel", "date", "time", "receipt", "invoice",
        "mpesa", "m-pesa", "paybill", "qty", "points",
    )
    private val skipItemRx =
        Regex("""(?<![a-z])(?:${skipItem.joinToString("|") { Regex.escape(it) }})(?![a-z])""")
    private val notMerchant = listOf(
        "receipt", "invoice", "tax", "date", "time", "tel", "phone",
        "www", "http", "pin", "vat", "till", "cashier", "welcome", "order", "no.", "#",
    )

    /**
     * Every pattern is checked against a line and the hits are collected into a set. A line
     * showing both "KSH" and "KES" therefore counts KES only once.
     */
    private val currencyWords: List<Pair<Regex, CurrencyCode>> = listOf(
        Regex("""\bK\s?SHS?\b|\bKSH\.?""", RegexOption.IGNORE_CASE) to CurrencyCode.KES,
        Regex("""\bU\s?SHS?\b""", RegexOption.IGNORE_CASE) to CurrencyCode.UGX,
        Regex("""\bT\s?SHS?\b""", RegexOption.IGNORE_CASE) to CurrencyCode.TZS,
        Regex("£") to CurrencyCode.GBP,
        Regex("€") to CurrencyCode.EUR,
        Regex("₦") to CurrencyCode.NGN,
        Regex("₹") to CurrencyCode.INR,
    ) + CurrencyCode.entries.map { Regex("""\b${it.name}\b""") to it }

    /** "1,234.50" / "450.00" / "450,00" → BigDecimal; null when not a positive number. */
    fun parseAmount(token: String): BigDecimal? {
        // A dot means commas are thousands separators. Without a dot, one comma followed by
        // exactly two digits is a decimal comma. Otherwise commas are stripped, so "1,234" becomes
        // 1234 and "450,00" becomes 450.00.
        val s = token.trim()
        val normalized = when {
            '.' in s -> s.replace(",", "")
            s.matches(Regex("""^\d+,\d{2}$""")) -> s.replace(',', '.')
            else -> s.replace(",", "")
        }
        // Unparseable text gives null, and so do zero and negative values.
        return runCatching { BigDecimal(normalized) }.getOrNull()
            ?.takeIf { it.signum() > 0 }
    }

    fun amountsIn(line: String): List<BigDecimal> {
        // Strip dates and times so "2026-07-14" doesn't leak "07"/"14" as money.
        val scrubbed = dmyDate.replace(isoDate.replace(line, " "), " ")
            .replace(Regex("""\b\d{1,2}:\d{2}(:\d{2})?\b"""), " ")
        // Zero tokens such as "0" or "0.00" are discarded here, because parseAmount returns null
        // for them.
        return amountRe.findAll(scrubbed).mapNotNull { parseAmount(it.value) }.toList()
    }

    /** True when a figure is written to two decimals — a real money amount. */
    private fun hasDecimals(line: String) = Regex("""\d[.,]\d{2}(?!\d)""").containsMatchIn(line)

    /**
     * Main entry: split into non-empty lines and pull each field. The total's
     * line index is passed on so currency can prefer the code printed on that
     * line and items are only read above it.
     */
    fun parse(text: String): ReceiptDraft {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Blank input yields a draft that has only its source set.
        if (lines.isEmpty()) return ReceiptDraft(source = ReadSource.PHONE)
        val (total, totalLine) = findTotal(lines)
        return ReceiptDraft(
            merchant = findMerchant(lines),
            date = findDate(lines),
            total = total,
            currency = findCurrency(lines, totalLine),
            items = findItems(lines, totalLine),
            source = ReadSource.PHONE,
        )
    }

    /** Best merchant candidate = first mostly-letters line near the top. */
    private fun findMerchant(lines: List<String>): Read<String> {
        // Only the first five non-empty lines are considered.
        for (line in lines.take(5)) {
            val lower = line.lowercase()
            val letters = line.count { it.isLetter() }
            // The line needs at least three letters, and letters must make up at least half its
            // length (integer division). For "ABC 12345" there are 3 letters against 9/2 = 4, so
            // the line is skipped.
            if (letters < 3 || letters < line.length / 2) continue
            if (notMerchant.any { lower.contains(it) }) continue
            // The merchant is cut to 60 characters and is always marked CHECK, since it is only a
            // guess.
            return Read(line.take(60), Confidence.CHECK)
        }
        return Read.none()
    }

    /**
     * Total = amount of the last labeled line. Confident when strong labels
     * all agree on one value, or when no strong label matched and a single
     * weak-label row carries a two-decimal amount.
     */
    private fun findTotal(lines: List<String>): Pair<Read<BigDecimal>, Int> {
        // Returns (line index, amount) for every labeled line that survives the notTotal filter,
        // in top-to-bottom order.
        fun matches(tags: List<String>): List<Pair<Int, BigDecimal>> = lines.indices.mapNotNull { i ->
            val lower = lines[i].lowercase()
            if (tags.none { lower.contains(it) }) return@mapNotNull null
            if (notTotal.any { lower.contains(it) }) return@mapNotNull null
            amountNear(lines, i)?.let { i to it }
        }
        val strong = matches(strongTotal)
        val candidates = strong.ifEmpty { matches(weakTotal) }
        if (candidates.isEmpty()) return Read.none<BigDecimal>() to -1
        // Trailing zeros are stripped so that 450.00 and 450.0 count as one value.
        val distinct = candidates.map { it.second.stripTrailingZeros() }.toSet()
        val best = candidates.last() // latest labeled row
        val confident = if (strong.isNotEmpty()) {
            distinct.size == 1
        } else {
            // A lone "TOTAL 450" row has no two-decimal figure, so it is kept but marked CHECK.
            candidates.size == 1 && hasDecimals(lines[best.first])
        }
        return Read(best.second, if (confident) Confidence.CONFIDENT else Confidence.CHECK) to best.first
    }

    /** An amount on the line, else the next line when it is only an amount. */
    private fun amountNear(lines: List<String>, i: Int): BigDecimal? {
        // The last amount on the line wins, so "Total 3 items 450.00" gives 450.00.
        amountsIn(lines[i]).lastOrNull()?.let { return it }
        val next = lines.getOrNull(i + 1) ?: return null
        val nextAmounts = amountsIn(next)
        // The fallback accepts a next line such as "KES 450.00": one amount and 3 letters, within
        // the limit of 4.
        return if (nextAmounts.size == 1 && next.count { it.isLetter() } <= 4) nextAmounts.first() else null
    }

    private fun findCurrency(lines: List<String>, totalLine: Int): Read<CurrencyCode> {
        fun codeIn(s: String): Set<CurrencyCode> = currencyWords.filter { it.first.containsMatchIn(s) }.map { it.second }.toSet()
        val allCodes = lines.flatMap { codeIn(it) }
        // totalLine is -1 when no total was found, and then the total line contributes no code.
        val atTotal = if (totalLine >= 0) codeIn(lines[totalLine]) else emptySet()
        // The code on the total line wins, but it is CONFIDENT only when no other code appears
        // anywhere on the receipt.
        if (atTotal.size == 1) {
            return Read(
                atTotal.first(),
                if (allCodes.toSet().size == 1) Confidence.CONFIDENT else Confidence.CHECK,
            )
        }
        val codeList = allCodes.toSet()
        if (codeList.size == 1) return Read(codeList.first(), Confidence.CONFIDENT)
        // Several codes seen: the most frequent wins, the first seen on a tie.
        if (codeList.isNotEmpty()) {
            return Read(allCodes.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key, Confidence.CHECK)
        }
        // A dollar sign with no recognized code is read as USD, but only as a guess.
        if (lines.any { '$' in it }) return Read(CurrencyCode.USD, Confidence.CHECK)
        return Read.none()
    }

    /**
     * Impossible dates such as 2026-02-30 make LocalDate.of throw, and that becomes null so the
     * finder can fall through to the next pattern.
     */
    private fun validDate(y: Int, m: Int, d: Int): LocalDate? =
        runCatching { LocalDate.of(y, m, d) }.getOrNull()

    private fun findDate(lines: List<String>): Read<LocalDate> {
        // For each line the patterns are tried as ISO, then day-month-year, then month-day-year,
        // then numeric. The first valid date on the earliest line is returned.
        for (line in lines) {
            isoDate.find(line)?.let { m ->
                validDate(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())?.let {
                    return Read(it, Confidence.CONFIDENT)
                }
            }
            dMonY.find(line)?.let { m ->
                val day = m.groupValues[1]; val mon = m.groupValues[2]; val year = m.groupValues[3]
                val idx = months.indexOf(mon.lowercase().take(3))
                if (idx >= 0) validDate(year.toInt(), idx + 1, day.toInt())?.let { return Read(it, Confidence.CONFIDENT) }
            }
            monDY.find(line)?.let { m ->
                val mon = m.groupValues[1]; val day = m.groupValues[2]; val year = m.groupValues[3]
                val idx = months.indexOf(mon.lowercase().take(3))
                if (idx >= 0) validDate(year.toInt(), idx + 1, day.toInt())?.let { return Read(it, Confidence.CONFIDENT) }
            }
            dmyDate.find(line)?.let { m ->
                var a = m.groupValues[1].toInt(); var b = m.groupValues[2].toInt()
                val rawYear = m.groupValues[3]
                // A two-digit year is read as 20xx, so "26" becomes 2026.
                val y = if (rawYear.length == 2) 2000 + rawYear.toInt() else rawYear.toInt()
                if (rawYear.length == 3) return@let // garbled OCR year
                // Disambiguate day-first vs month-first: a value >12 can only
                // be the day; otherwise assume day-first but flag it when the
                // two differ — 03/04/2026 is a genuine coin-flip.
                val dayFirst: Boolean
                // "03/04/2026" gives a=3 and b=4, so it is read day-first as 3 April with assumed
                // true, which yields CHECK. "05/05/26" is unambiguous, but its two-digit year
                // still yields CHECK.
                val assumed = when {
                    a > 12 && b <= 12 -> { dayFirst = true; false } // 13/04 → a is day
                    b > 12 && a <= 12 -> { dayFirst = false; false } // 04/13 → b is day
                    else -> { dayFirst = true; a != b }
                }
                val d = if (dayFirst) a else b
                val mo = if (dayFirst) b else a
                validDate(y, mo, d)?.let {
                    return Read(it, if (assumed || rawYear.length == 2) Confidence.CHECK else Confidence.CONFIDENT)
                }
            }
        }
        return Read.none()
    }

    private fun findItems(lines: List<String>, totalLine: Int): List<ReceiptItem> {
        // Without a total line, every line is scanned.
        val end = if (totalLine >= 0) totalLine else lines.size
        val items = mutableListOf<ReceiptItem>()
        for (i in 0 until end) {
            val line = lines[i]
            val lower = line.lowercase()
            if (skipItemRx.containsMatchIn(lower)) continue
            if (!hasDecimals(line)) continue // item rows carry two-decimal prices
            val amounts = amountsIn(line)
            // The name is built by deleting amount tokens, turning other symbols into spaces and
            // collapsing whitespace, so "Bread * 450.00" becomes "Bread".
            val name = line.replace(amountRe, "")
                .replace(Regex("""[^\p{L}\p{N} &'./-]"""), " ")
                .replace(Regex("""\s+"""), " ")
                .trim()
            // At least two letters are required, so rows that are only numbers are ignored.
            if (amounts.isEmpty() || name.count { it.isLetter() } < 2) continue
            // Price printed last ("2 x 150.00 ... 300.00" or plain "450.00").
            items += ReceiptItem(name.take(60), amounts.last())
            // The list stops at 30 items.
            if (items.size >= 30) break
        }
        return items
    }
}
