/*
 * Lists the four bottom tabs, each pairing a navigation route string with its display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation

enum class AppTab(val route: String, val label: String) {
    HOME("home", "Home"),
    BILLS("bills", "Bills"),
    WEALTH("wealth", "Wealth"),
    GOALS("goals", "Goals"),
}
