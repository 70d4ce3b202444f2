/*
 * Builds one fixed WealthData and checks three readers of it: BudgetMath.summarize for a month,
 * ExportBuilder.tables plus the .xlsx written through a content resolver, and PdfSummaryBuilder.
 * The data holds a February and a March grocery spend, a USD expense with a saved rate of 130, a
 * GBP expense with no rate, and one salary income. The march request covers the whole month and
 * asks for transactions and budgets only; the tests show that a Rates table and a rates section
 * come out as well.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.YearMonth
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Budgets, export tables, the .xlsx file and the PDF summary over one month of data. */
@RunWith(RobolectricTestRunner::class)
class MoneyReportsTest {
    private fun day(m: Int, d: Int) = DateUtil.fromLocalDate(LocalDate.of(2025, m, d))
    /**
     * Titles are the category plus the day, such as "dining 7", so assertions can pick out a
     * transaction by its title.
     */
    private fun tx(m: Int, d: Int, amount: String, cur: CurrencyCode, cat: String, kind: TxnKind = TxnKind.EXPENSE) =
        Transaction(kind = kind, title = "$cat $d", date = day(m, d), amount = bd(amount), currency = cur, categoryID = cat)

    /**
     * The only saved rate. Its date comes back as oldestRateDate and as the rate date on exported
     * rows.
     */
    private val rateAt = day(3, 1)
    private val data = WealthData.fresh("a").copy(
        rates = listOf(ExchangeRate(CurrencyCode.USD, bd("130"), rateAt)),
        budgets = listOf(CategoryBudget("groceries", bd("1000"), rollover = true, startMonth = "2025-02")),
        transactions = listOf(
            tx(2, 10, "600", CurrencyCode.KES, "groceries"),
            tx(3, 5, "500", CurrencyCode.KES, "groceries"),
            tx(3, 6, "5", CurrencyCode.USD, "groceries"),
            tx(3, 7, "2", CurrencyCode.GBP, "dining"),
            tx(3, 25, "50000", CurrencyCode.KES, "salary", TxnKind.INCOME),
        ),
    )
    private val march = ExportRequest(LocalDate.of(2025, 3, 1), LocalDate.of(2025, 3, 31), setOf(ExportType.TRANSACTIONS, ExportType.BUDGETS), ExportFormat.XLSX)

    @Test
    fun budgetForMonthCarriesInAndConverts() {
        val s = BudgetMath.summarize(data, YearMonth.of(2025, 3))
        val groceries = s.rows.single { it.category.id == "groceries" }
        // February left 400 unspent; March spent 500 KES + 5 USD at 130.
        assertEquals(0, groceries.carry.compareTo(bd(400)))
        // 5 USD at 130 is 650, and with 500 KES that gives 1150. compareTo ignores scale, so 1150
        // and 1150.00 count as equal.
        assertEquals(0, groceries.spent.compareTo(bd(1150)))
        // 1150 spent against 1000 plus 400 carried falls in the WARNING band for this data.
        assertEquals(BudgetLevel.WARNING, groceries.level)
        assertEquals(BudgetLevel.NO_BUDGET, s.rows.single { it.category.id == "dining" }.level)
        // The GBP expense has no saved rate, so it stays out of the totals and is listed as
        // unconverted.
        assertEquals(listOf("dining 7"), s.unconverted.map { it.title })
        assertEquals(setOf(CurrencyCode.USD), s.convertedFrom)
        assertEquals(rateAt, s.oldestRateDate)
        assertEquals(0, s.income.compareTo(bd(50000)))
    }

    @Test
    fun exportRowsAndXlsx() {
        val tables = ExportBuilder.tables(data, march)
        // Rates comes out as a third table even though the request names only transactions and
        // budgets.
        assertEquals(listOf("Transactions", "Budgets", "Rates"), tables.map { it.name })
        // Rows hold no header, and the expense on the 5th comes first, so index 1 is the USD
        // expense on the 6th.
        val usd = tables[0].rows[1]
        assertEquals(Cell.Date(LocalDate.of(2025, 3, 6)), usd[0])
        assertEquals(Cell.Text("Groceries"), usd[3])
        // Column 6 is the converted amount, 5 × 130 = 650.00. Column 7 is the date of the rate
        // used.
        assertEquals(Cell.Num(bd("650.00")), usd[6])
        assertEquals(Cell.Date(LocalDate.of(2025, 3, 1)), usd[7])
        // GBP has no saved rate, so the cell after its code is Empty.
        assertEquals(listOf(Cell.Text("GBP"), Cell.Empty), tables[2].rows[0].take(2))

        val app = ApplicationProvider.getApplicationContext<Application>()
        val uri = Uri.parse("content://test/export.xlsx")
        val bytes = ByteArrayOutputStream()
        // Robolectric's shadow resolver sends whatever is written to this URI into the in-memory
        // buffer.
        shadowOf(app.contentResolver).registerOutputStream(uri, bytes)
        assertTrue(runBlocking { writeExportOk(app, uri, march, data, day(4, 1)) })
        val file = File.createTempFile("export", ".xlsx").apply { writeBytes(bytes.toByteArray()) }
        // An .xlsx is a zip, so each entry is read as text in order to search the workbook and
        // first-sheet XML.
        val parts = ZipFile(file).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() } }
        assertTrue(parts.getValue("xl/workbook.xml").contains("name=\"Rates\""))
        assertTrue(parts.getValue("xl/worksheets/sheet1.xml").contains("<v>650.00</v>"))
    }

    @Test
    fun pdfSummaryLines() {
        val pdf = PdfSummaryBuilder.build(data, march.copy(format = ExportFormat.PDF), day(4, 1))
        assertEquals("1 Mar 2025 – 31 Mar 2025", pdf.range)
        val lines = pdf.sections.associate { it.title to it.lines.map { l -> "${l.label}=${l.value}" } }
        // Section titles carry the count of March transactions, 4, and the budget month. Only the
        // groceries budget yields a line.
        assertEquals(listOf("Transactions · 4", "Budgets · March 2025", "Exchange rates you saved"), lines.keys.toList())
        assertEquals(4, lines.getValue("Transactions · 4").size)
        assertTrue(lines.getValue("Transactions · 4")[0].startsWith("Income (KES)="))
        assertEquals(1, lines.getValue("Budgets · March 2025").size)
        // The single saved rate is printed as 1 USD against 130.
        assertTrue(lines.getValue("Exchange rates you saved").single().startsWith("1 USD=130"))
    }
}
