/*
 * ExportBuilder's helpers turn nullable values into cells, writing Cell.Empty for every missing value.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

/** A null or empty string is an empty cell, not an empty text cell. */
internal fun txt(s: String?): Cell = if (s.isNullOrEmpty()) Cell.Empty else Cell.Text(s)

internal fun num(v: BigDecimal?): Cell = if (v == null) Cell.Empty else Cell.Num(v)

/**
 * Milliseconds become a calendar day, dropping the time of day.
 */
internal fun day(ms: Long?): Cell = if (ms == null) Cell.Empty else Cell.Date(DateUtil.toLocalDate(ms))
