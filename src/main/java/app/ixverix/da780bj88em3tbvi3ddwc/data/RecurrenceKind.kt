/*
 * Lists the repeat patterns a bill can use, each with a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class RecurrenceKind(val label: String) {
    ONE_TIME("One-time"),
    DAILY("Daily"),
    WEEKLY("Weekly"),
    MONTHLY("Monthly"),
    QUARTERLY("Quarterly"),
    SEMIANNUAL("Every 6 months"),
    YEARLY("Yearly"),
    CUSTOM("Custom"),
}
