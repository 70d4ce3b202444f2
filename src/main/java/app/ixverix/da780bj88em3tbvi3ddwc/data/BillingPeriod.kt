/*
 * The two billing cadences, monthly and yearly, each with a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class BillingPeriod(val label: String) { MONTHLY("Monthly"), YEARLY("Yearly") }
