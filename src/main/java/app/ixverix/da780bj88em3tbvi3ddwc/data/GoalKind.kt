/*
 * Fixed set of goal categories, each carrying a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class GoalKind(val label: String) {
    SAVINGS("Savings target"),
    EMERGENCY("Emergency fund"),
    EDUCATION("Education"),
    RETIREMENT("Retirement"),
    MILESTONE("Wealth milestone"),
}
