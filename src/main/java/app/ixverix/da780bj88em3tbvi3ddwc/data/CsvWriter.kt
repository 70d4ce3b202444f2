/*
 * Turns tables into UTF-8 CSV bytes. write emits each table's optional name line, then its header
 * line, then its rows, and sends every cell through escape. Every line ends with CRLF.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.time.format.DateTimeFormatter

/** Writes tables to one CSV file, each preceded by its name when there are several. */
object CsvWriter {
    private val iso = DateTimeFormatter.ISO_LOCAL_DATE

    fun write(tables: List<Table>): ByteArray {
        // The mark is written even when the table list is empty, so that case returns only its
        // three bytes.
        val out = StringBuilder("\uFEFF") // UTF-8 byte-order mark
        tables.forEachIndexed { i, table ->
            if (tables.size > 1) {
                // Each table after the first is preceded by an empty line, which separates it from
                // the previous table's last row.
                if (i > 0) out.append("\r\n")
                out.writeLine(listOf(escape(Cell.Text(table.name))))
            }
            out.writeLine(table.headers.map { escape(Cell.Text(it)) })
            for (row in table.rows) out.writeLine(row.map { escape(it) })
        }
        return out.toString().toByteArray(Charsets.UTF_8)
    }

    private fun StringBuilder.writeLine(cells: List<String>) {
        append(cells.joinToString(",")); append("\r\n")
    }

    /**
     * Numbers use plain notation, so 1E+3 is written as 1000, and dates use the yyyy-MM-dd form.
     */
    fun escape(cell: Cell): String = when (cell) {
        is Cell.Empty -> ""
        is Cell.Num -> cell.value.toPlainString()
        is Cell.Date -> cell.value.format(iso)
        is Cell.Text -> {
            var v = cell.value
            // Prefix text that a spreadsheet would read as a formula
            if (v.isNotEmpty() && v[0] in "=+-@\t\r") v = "'$v"
            // The formula prefix is added before the quoting check, so =A1,B becomes '=A1,B and is
            // then quoted. Leading or trailing whitespace also forces quotes. Embedded quotes are
            // doubled, so a"b becomes "a""b".
            val needsQuotes = v.any { it == ',' || it == '"' || it == '\n' || it == '\r' } || v != v.trim()
            if (!needsQuotes) v else "\"" + v.replace("\"", "\"\"") + "\""
        }
    }
}
