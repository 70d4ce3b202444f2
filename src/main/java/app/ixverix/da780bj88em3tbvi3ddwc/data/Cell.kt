/*
 * Sealed set of cell values: a BigDecimal number, text, a LocalDate, or the single shared Empty
 * object.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.LocalDate

/** The value of one cell in a table. */
sealed interface Cell {
    data class Num(val value: BigDecimal) : Cell
    data class Text(val value: String) : Cell
    data class Date(val value: LocalDate) : Cell
    data object Empty : Cell
}
