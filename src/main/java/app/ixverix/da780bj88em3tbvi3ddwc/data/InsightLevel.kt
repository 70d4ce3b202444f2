/*
 * Severity of an Insight; declaration order runs from least to most concern.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class InsightLevel { GOOD, WATCH, RISK }
