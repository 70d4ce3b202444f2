/*
 * Two audiences for a bill, plus the note for the household choice: a household bill stays visible
 * only to its owner until viewers are picked.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Who may see a bill.
 */
enum class BillVisibility(val label: String) {
    ONLY_ME("Only me"),
    HOUSEHOLD("Household");

    companion object {
        /** Wording for the Household visibility state. */
        const val HOUSEHOLD_NOTE =
            "Household bills are shared with your Family plan household. After saving, use " +
            "Sharing on the bill to pick who sees it; until then only you can."
    }
}
