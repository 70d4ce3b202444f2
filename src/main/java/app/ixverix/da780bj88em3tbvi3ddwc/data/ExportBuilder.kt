/*
 * Turns one WealthData snapshot and an ExportRequest into a list of Table values, each with a
 * header row and rows of Cell, plus a file name, a plain-words summary and a month count for the
 * same request. tables adds one block per selected ExportType, always in the order transactions,
 * bills and payments, budgets, assets, goals. While those rows are built, every currency they
 * touch goes into one shared set. After the other tables, the non-base currencies in that set
 * become a Rates table, so Rates must stay last. The summary uses the same date filters as the
 * tables, so its counts match the exported rows.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Turns wealth data into plain tables the file writers can render:
 * transactions in the chosen window, bills and payments, monthly budgets,
 * assets, goals, and the saved rates that converted values depend on.
 */
object ExportBuilder {

    /**
     * Locale.US keeps the digits fixed whatever the device locale is. The pattern gives a
     * four-digit year, a dash and a two-digit month, and it is used both for the budget Month
     * column and for the file name.
     */
    private val monthFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM", Locale.US)

    /**
     * The currencies set is filled as a side effect of building rows, through inBase and direct
     * adds. Any new table whose amounts are not in base currency should add to it, or the Rates
     * table will not explain those amounts.
     */
    fun tables(d: WealthData, r: ExportRequest): List<Table> {
        val base = d.settings.baseCurrency
        val out = mutableListOf<Table>()
        val currencies = mutableSetOf<CurrencyCode>()
        // Names the converted column after the base currency, so a reader can see which currency
        // the converted figures are in.
        val baseTitle = "Amount (${base.name})"

        if (ExportType.TRANSACTIONS in r.types) {
            // Only transactions dated inside the request window are kept, sorted oldest first.
            // inBase both converts the amount and records its currency.
            val rows = d.transactions
                .filter { r.contains(it.date) }
                .sortedBy { it.date }
                .map { item ->
                    listOf(
                        day(item.date),
                        txt(item.kind.label),
                        txt(item.title),
                        txt(Categories.name(item.categoryID, d.customCategories)),
                        num(item.amount),
                        txt(item.currency.name),
                        inBase(currencies, base, d, item.amount, item.currency),
                        rateDay(base, d, item.currency),
                        txt(item.method),
                        txt(item.reference),
                        txt(if (item.isLinked) "Bill payment" else ""),
                        txt(item.notes),
                    )
                }
            out += Table(
                "Transactions",
                listOf(
                    "Date", "Type", "Title", "Category", "Amount", "Currency",
                    baseTitle, "Rate date", "Method", "Reference", "Source", "Notes",
                ),
                rows,
            )
        }

        if (ExportType.BILLS_PAYMENTS in r.types) {
            // Bills are not filtered by the window: every bill is listed, sorted by lower-cased
            // name so letter case does not change the order.
            out += Table(
                "Bills",
                listOf(
                    "Name", "Provider", "Category", "Amount", "Currency", "Repeats",
                    "Next due", "Status", "Owner", "End date",
                ),
                d.bills.sortedBy { it.name.lowercase() }.map { entry ->
                    currencies += entry.currency
                    // Next due is filled only for active bills; any other status leaves it blank.
                    listOf(
                        txt(entry.name),
                        txt(entry.provider),
                        txt(entry.category.label),
                        num(entry.amount),
                        txt(entry.currency.name),
                        txt(entry.recurrence.label),
                        if (entry.status == BillStatus.ACTIVE) day(entry.nextDueDate) else Cell.Empty,
                        txt(entry.status.label),
                        txt(entry.owner.label),
                        day(entry.endDate),
                    )
                },
            )
            // Payments, unlike bills, are limited to those paid inside the window and are sorted
            // by payment day.
            out += Table(
                "Payments",
                listOf(
                    "Paid on", "Bill", "Status", "Amount", "Currency", "For due date",
                    "Method", "Reference", "Notes",
                ),
                d.payments
                    .filter { r.contains(it.paidOn) }
                    .sortedBy { it.paidOn }
                    .map { pay ->
                        currencies += pay.currency
                        listOf(
                            day(pay.paidOn),
                            txt(pay.billName),
                            txt(pay.statusLabel),
                            num(pay.amount),
                            txt(pay.currency.name),
                            day(pay.cycleDueDate),
                            txt(pay.method),
                            txt(pay.reference),
                            txt(pay.note),
                        )
                    },
            )
        }

        // Walks calendar months from the month of r.from through the month of r.to inclusive, and
        // builds one BudgetMath summary per month.
        if (ExportType.BUDGETS in r.types) {
            val rows = mutableListOf<List<Cell>>()
            var month = YearMonth.from(r.from)
            val last = YearMonth.from(r.to)
            // steps caps the loop, so a 72-month window lists only its first 60 months.
            var steps = 0
            // At most 60 months are listed.
            while (!month.isAfter(last) && steps < 60) {
                val snap = BudgetMath.summarize(d, month)
                for (row in snap.rows) {
                    // Drops categories that have no budget and no positive spending, so unused
                    // categories do not fill the sheet.
                    if (row.budget == null && row.spent.signum() <= 0) continue
                    // Carried in is shown only for rollover budgets, while Remaining and % used
                    // need a budget. For example, a fraction of 0.873 becomes 87.3 after
                    // multiplying by 100 and rounding to one place.
                    rows += listOf(
                        txt(month.format(monthFmt)),
                        txt(row.category.name),
                        num(row.budget?.amount),
                        num(if (row.budget?.rollover == true) row.carry else null),
                        num(row.spent.roundedScale(2)),
                        num(if (row.budget == null) null else row.remaining.roundedScale(2)),
                        num(if (row.budget != null) BigDecimal.valueOf(row.fraction * 100).roundedScale(1) else null),
                    )
                }
                // Amounts that could not be converted get a labelled row with blank numbers. Their
                // currency is also recorded, so the Rates table can show that no rate was saved.
                for (item in snap.unconverted) {
                    currencies += item.currency
                    rows += listOf(
                        txt(month.format(monthFmt)),
                        txt(Categories.name(item.categoryID, d.customCategories) + " (not converted)"),
                        Cell.Empty, Cell.Empty, Cell.Empty, Cell.Empty, Cell.Empty,
                    )
                }
                // plusMonths rolls past December into the next year, so windows that cross a year
                // boundary work.
                month = month.plusMonths(1)
                steps += 1
            }
            out += Table(
                "Budgets",
                listOf(
                    "Month", "Category", "Budget (${base.name})", "Carried in",
                    "Spent (${base.name})", "Remaining", "% used",
                ),
                rows,
            )
        }

        // Value stays in the holding's own currency. The converted column uses ownedValue, the
        // owned share, rather than the full value.
        if (ExportType.ASSETS in r.types) {
            out += Table(
                "Assets",
                listOf(
                    "Name", "Type", "Group", "Institution", "Value", "Currency",
                    "Owned %", "Owned value (${base.name})", "Rate date", "Valued on",
                ),
                d.holdings.sortedBy { it.name.lowercase() }.map { item ->
                    listOf(
                        txt(item.name),
                        txt(item.kind.label),
                        txt(item.group.label),
                        txt(item.institution),
                        num(item.value),
                        txt(item.currency.name),
                        num(BigDecimal.valueOf(item.ownershipPercent)),
                        inBase(currencies, base, d, item.ownedValue, item.currency),
                        rateDay(base, d, item.currency),
                        day(item.valuationDate),
                    )
                },
            )
        }

        // Goal amounts are not converted, but their currency is still recorded, so the Rates table
        // shows how they relate to base.
        if (ExportType.GOALS in r.types) {
            out += Table(
                "Goals",
                listOf("Name", "Type", "Target", "Saved", "Currency", "Target date", "% reached"),
                d.goals.sortedBy { it.name.lowercase() }.map { item ->
                    currencies += item.currency
                    listOf(
                        txt(item.name),
                        txt(item.kind.label),
                        num(item.target),
                        num(item.saved),
                        txt(item.currency.name),
                        day(item.targetDate),
                        num(BigDecimal.valueOf(item.progress * 100).roundedScale(1)),
                    )
                },
            )
        }

        // The rates that values in the other sheets were converted with.
        val spare = currencies.filter { it != base }.sortedBy { it.name }
        // The Rates table is added only when some non-base currency appeared and the format is not
        // PDF.
        if (spare.isNotEmpty() && r.format != ExportFormat.PDF) {
            // Converting one unit gives the rate per unit, rounded to six places. A null result
            // means no usable saved rate, and the note says so.
            val rows = spare.map { code ->
                val rate = MoneyMath.convert(BigDecimal.ONE, code, base, d.rates)
                listOf(
                    txt(code.name),
                    num(rate?.roundedScale(6)),
                    rateDay(base, d, code),
                    txt(if (rate == null) "No saved rate: amounts not converted" else "Rate you saved"),
                )
            }
            out += Table(
                "Rates",
                listOf("Currency", "1 unit in ${base.name}", "Rate date", "Note"),
                rows,
            )
        }

        return out
    }

    /** Converts an amount to the base currency and records its currency for the rates sheet. */
    private fun inBase(
        currencies: MutableSet<CurrencyCode>,
        base: CurrencyCode,
        data: WealthData,
        amount: BigDecimal,
        currency: CurrencyCode,
    ): Cell {
        // The currency is recorded before converting, so it still appears in the Rates table even
        // when conversion returns null.
        currencies += currency
        val value = MoneyMath.convert(amount, currency, base, data.rates)
        // A failed conversion is passed on as a null value instead of a number.
        return num(value?.roundedScale(2))
    }

    /**
     * The base currency needs no rate, so its rate-date cell is left empty.
     */
    private fun rateDay(base: CurrencyCode, data: WealthData, currency: CurrencyCode): Cell {
        if (currency == base) return Cell.Empty
        return day(MoneyMath.rateDate(currency, base, data.rates))
    }

    /**
     * The name uses the months of both ends of the window. When both fall in the same month, only
     * that month appears; otherwise it is start-to-end. The extension comes from the chosen
     * format.
     */
    fun fileName(r: ExportRequest): String {
        val start = YearMonth.from(r.from).format(monthFmt)
        val end = YearMonth.from(r.to).format(monthFmt)
        val span = if (start == end) start else "$start-to-$end"
        return "PesaOS-export-$span.${r.format.ext}"
    }

    /** Lists, in words, what the export will contain. */
    fun sensitiveSummary(d: WealthData, r: ExportRequest): List<String> {
        // The budgets line counts budgets that are set, not the rows the Budgets table would
        // contain.
        val items = mutableListOf<String>()
        if (ExportType.TRANSACTIONS in r.types) {
            items += plural(d.transactions.count { r.contains(it.date) }, "transaction")
        }
        if (ExportType.BILLS_PAYMENTS in r.types) {
            items += plural(d.bills.size, "bill") + " with providers and amounts"
            items += plural(d.payments.count { r.contains(it.paidOn) }, "payment") +
                " with methods and references"
        }
        if (ExportType.BUDGETS in r.types) {
            items += plural(d.budgets.count { it.isSet }, "category budget") + " and monthly spending"
        }
        if (ExportType.ASSETS in r.types) {
            items += plural(d.holdings.size, "asset or debt") + " with values and institutions"
        }
        if (ExportType.GOALS in r.types) {
            items += plural(d.goals.size, "goal") + " with targets and savings"
        }
        return items
    }

    /**
     * The +1 makes the count inclusive: from January to March, between gives 2, so the result is
     * 3. Days within a month are ignored.
     */
    fun monthsSpanned(r: ExportRequest): Long =
        ChronoUnit.MONTHS.between(YearMonth.from(r.from), YearMonth.from(r.to)) + 1

    /**
     * Exactly one keeps the singular form, and zero counts as plural. A noun ending in y but not
     * ey becomes ies, so category gives categories and key gives keys. Anything else just gets an
     * s added.
     */
    private fun plural(n: Int, noun: String): String =
        if (n == 1) "1 $noun" else "$n ${if (noun.endsWith("y") && !noun.endsWith("ey")) noun.dropLast(1) + "ies" else "${noun}s"}"
}
