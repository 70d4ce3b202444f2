/*
 * Turns a WealthData snapshot and an ExportRequest into a PdfSummary, adding one section for each
 * requested export type in a fixed order, then an exchange-rate section, then a header with the
 * date range and creation time. Amounts in mixed currencies are grouped by perCurrency, and lines
 * then turns each group into one labelled line per currency. Only the budget section and the rate
 * list express values in the base currency from settings. Transactions and payments are filtered
 * to the request's range, while bills, holdings and goals are taken whole.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds the PDF summary: per-currency totals for each selected area
 * inside the export date range. Values are never merged across currencies.
 */
object PdfSummaryBuilder {

    /**
     * Locale.US keeps month abbreviations in English whatever the device locale is. This formatter
     * is shared by the range bounds and the rate dates.
     */
    private val dayFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)
    private val stampFmt = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.US)

    /** Per-currency totals sorted by currency code; includes every contributing code. */
    fun perCurrency(items: List<Pair<BigDecimal, CurrencyCode>>): Map<CurrencyCode, BigDecimal> {
        // Keys are ordered by currency name, so the lines built from them come out alphabetically.
        // For example, (10, USD), (5, EUR) and (2, USD) give EUR=5 and USD=12. Empty input returns
        // an empty map, which lines shows as "None".
        val totals = sortedMapOf<CurrencyCode, BigDecimal>(compareBy { it.name })
        items.forEach { (amount, code) ->
            totals[code] = (totals[code] ?: BigDecimal.ZERO) + amount
        }
        return totals
    }

    /** Expand a per-currency total into labelled lines; empty input shows "None". */
    private fun lines(prefix: String, totals: Map<CurrencyCode, BigDecimal>): List<PdfLine> =
        if (totals.isEmpty()) listOf(PdfLine(prefix, "None"))
        else totals.map { (code, total) -> PdfLine("$prefix ($code)", Fmt.money(total, code)) }

    /**
     * A section is built only when its ExportType is in r.types. The value now is used only for
     * the creation stamp.
     */
    fun build(d: WealthData, r: ExportRequest, now: Long): PdfSummary {
        val sections = mutableListOf<PdfSection>()
        val base = d.settings.baseCurrency

        if (ExportType.TRANSACTIONS in r.types) {
            val rows = d.transactions.filter { r.contains(it.date) }
            sections += PdfSection(
                title = "Transactions · ${rows.size}",
                lines = lines("Income", perCurrency(rows.filter { it.kind == TxnKind.INCOME }.map { it.amount to it.currency })) +
                    lines("Expenses", perCurrency(rows.filter { it.kind == TxnKind.EXPENSE }.map { it.amount to it.currency })),
                note = "Totals are kept in each original currency."
            )
        }

        if (ExportType.BILLS_PAYMENTS in r.types) {
            // Skipped payments are left out of the paid totals but counted on their own, using the
            // same range test on paidOn. Active bills are counted whatever their dates.
            val paid = d.payments.filter { r.contains(it.paidOn) && !it.skipped }
            val active = d.bills.filter { it.status == BillStatus.ACTIVE }
            val skipped = d.payments.count { r.contains(it.paidOn) && it.skipped }
            sections += PdfSection(
                title = "Bills & payments",
                lines = listOf(
                    PdfLine("Active bills", active.size.toString()),
                    PdfLine("Payments recorded", paid.size.toString()),
                    PdfLine("Cycles skipped", skipped.toString())
                ) + lines("Paid", perCurrency(paid.map { it.amount to it.currency }))
            )
        }

        if (ExportType.BUDGETS in r.types) {
            // Budgets are summarized for the month containing the range's end date.
            val month = YearMonth.from(r.to)
            // Spent and available amounts are formatted in the base currency. Expenses that
            // BudgetMath could not convert appear only as a count in the note.
            val bs = BudgetMath.summarize(d, month)
            sections += PdfSection(
                title = "Budgets · ${YearMonth.from(r.to).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))}",
                lines = if (bs.budgeted.isEmpty()) listOf(PdfLine("Category budgets", "None set"))
                else bs.budgeted.map {
                    PdfLine(it.category.name, "${Fmt.money(it.spent, base)} of ${Fmt.money(it.available, base)}")
                },
                note = if (bs.unconverted.isEmpty()) null
                else "${bs.unconverted.size} expense(s) without an exchange rate are not included."
            )
        }

        if (ExportType.ASSETS in r.types) {
            // Sums each holding's ownedValue per currency for one group. The section title still
            // counts every holding across all groups.
            fun totals(g: HoldingGroup) = perCurrency(
                d.holdings.filter { it.group == g }.map { it.ownedValue to it.currency }
            )
            sections += PdfSection(
                title = "Assets & debts · ${d.holdings.size}",
                lines = lines("Assets", totals(HoldingGroup.ASSET)) +
                    lines("Investments", totals(HoldingGroup.INVESTMENT)) +
                    lines("Owed to you", totals(HoldingGroup.RECEIVABLE)) +
                    lines("Debts", totals(HoldingGroup.LIABILITY)),
                note = "Values are your share, in each original currency."
            )
        }

        // Goals are not filtered by the date range, so saved and target totals cover every goal.
        if (ExportType.GOALS in r.types) {
            sections += PdfSection(
                title = "Goals · ${d.goals.size}",
                lines = lines("Saved", perCurrency(d.goals.map { it.saved to it.currency })) +
                    lines("Target", perCurrency(d.goals.map { it.target to it.currency }))
            )
        }

        // Saved exchange rates, each shown as one unit in the base currency.
        val rateCodes = if (d.rates.isEmpty()) emptyList()
        else d.rates.map { it.currency }.plus(ExchangeRate.PIVOT)
            .distinct().filter { it != base }.sortedBy { it.name }
        // The codes are every saved rate's currency plus ExchangeRate.PIVOT, without duplicates or
        // the base currency, sorted by name. When no rates are saved, the list is empty. A code
        // whose conversion returns null is dropped, and the section is added only if at least one
        // line remains.
        val rateLines = rateCodes.mapNotNull { code ->
            MoneyMath.convert(BigDecimal.ONE, code, base, d.rates)?.let { unit ->
                val at = MoneyMath.rateDate(code, base, d.rates)
                // When rateDate returns null, the date suffix becomes an empty string, so the line
                // shows only the amount and base code.
                val date = at?.let { " · ${DateUtil.toLocalDate(it).format(dayFmt)}" }.orEmpty()
                PdfLine("1 ${code.name}", "${Fmt.plainAmount(unit.roundedScale(4))} ${base.name}$date")
            }
        }
        if (rateLines.isNotEmpty()) sections += PdfSection("Exchange rates you saved", rateLines)

        // The time zone id follows the creation time, so readers can tell which zone the clock
        // time refers to.
        return PdfSummary(
            title = "PesaOS summary",
            range = "${r.from.format(dayFmt)} – ${r.to.format(dayFmt)}",
            created = "Created ${DateUtil.toDateTime(now).format(stampFmt)} (${DateUtil.zone.id})",
            sections = sections
        )
    }
}
