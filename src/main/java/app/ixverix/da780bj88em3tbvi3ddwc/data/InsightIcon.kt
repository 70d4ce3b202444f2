/*
 * A closed set of icons, so a display mapping can be exhaustive.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class InsightIcon { WARNING, CALENDAR, DROP, BANK, PIE, TREND_UP, CURRENCY, QUESTION }
