/*
 * Holds export choices as an immutable value and tests record timestamps against the day range.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.time.LocalDate

/**
 * What to export: a date range, the record types and the file format.
 */
data class ExportRequest(
    val from: LocalDate,
    val to: LocalDate,
    val types: Set<ExportType>,
    val format: ExportFormat,
) {
    /** An empty selection or an inverted range is not valid. */
    val isValid: Boolean get() = types.isNotEmpty() && !from.isAfter(to)

    /** Both date bounds are inclusive: a transaction dated on the last day is included. */
    fun contains(ms: Long): Boolean {
        // The timestamp is reduced to a calendar day first, so its time of day never affects
        // inclusion.
        val d = DateUtil.toLocalDate(ms)
        return !d.isBefore(from) && !d.isAfter(to)
    }
}
