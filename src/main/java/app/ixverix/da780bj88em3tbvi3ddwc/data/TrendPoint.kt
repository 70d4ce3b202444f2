/*
 * One point of a trend series: a month stored as a Long and its value.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

data class TrendPoint(val month: Long, val value: Double)
