/*
 * Sets out the four top-level groups of holdings, each with a plural label, a singular noun and a
 * one-line subtitle for display.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** A top-level group of holdings. */
enum class HoldingGroup(val label: String, val singular: String, val subtitle: String) {
    ASSET("Assets", "Asset", "Homes, land, vehicles, cash & more"),
    INVESTMENT("Investments", "Investment", "Shares, ETFs, bonds, SACCO, pensions"),
    LIABILITY("Liabilities", "Debt", "Loans, mortgages, cards & more"),
    RECEIVABLE("Owed to you", "Receivable", "Money people owe you"),
}
