/*
 * Writes the export tables as one .xlsx workbook through fastexcel: a sheet per table named after
 * it, a bold header row, numbers as numbers and dates as day cells.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.io.OutputStream
import org.dhatim.fastexcel.Workbook

object XlsxWriter {
    fun write(tables: List<Table>, out: OutputStream) {
        val wb = Workbook(out, "Wealth", null)
        for (table in tables) {
            val ws = wb.newWorksheet(table.name)
            table.headers.forEachIndexed { c, h -> ws.value(0, c, h) }
            if (table.headers.isNotEmpty()) ws.range(0, 0, 0, table.headers.size - 1).style().bold().set()
            table.rows.forEachIndexed { i, row ->
                row.forEachIndexed { c, cell ->
                    when (cell) {
                        is Cell.Num -> ws.value(i + 1, c, cell.value)
                        is Cell.Text -> ws.value(i + 1, c, cell.value)
                        is Cell.Date -> { ws.value(i + 1, c, cell.value); ws.style(i + 1, c).format("yyyy-mm-dd").set() }
                        Cell.Empty -> Unit
                    }
                }
            }
        }
        wb.finish()
    }
}
