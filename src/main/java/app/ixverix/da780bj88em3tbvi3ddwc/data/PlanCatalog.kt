/*
 * Holds the fixed plan data: the Free import quotas, the Family member cap, and a two-section
 * comparison table whose Free cells for bills, goals and holdings are read from the PlanLimit caps
 * rather than typed in. products narrows PlanProduct's entries to one billing period, so what is
 * on sale is whatever PlanProduct declares. The table's text cells interpolate these constants, so
 * changing a cap here or in PlanLimit also changes the row that shows it.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

// The plans on sale, their Free-plan import limits and the comparison table
// of what each plan includes.
object PlanCatalog {

    /** Monthly imports a Free install gets. */
    const val FREE_SMS_PER_MONTH = 50
    /**
     * Shown in the Receipt imports row as "20 a month", just as the SMS quota above fills the SMS
     * imports row.
     */
    const val FREE_RECEIPTS_PER_MONTH = 20

    /** How many members a Family plan supports. */
    const val FAMILY_MAX_MEMBERS = 6

    /** Note about cloud sync during early access. */
    const val CLOUD_SYNC_NOTE =
        "Cloud sync is free while PesaOS is in early access. It moves to Premium " +
            "when paid plans launch, and nothing you've synced is deleted."

    // -- Products --------------------------------------------------------------

    fun products(period: BillingPeriod): List<PlanProduct> =
        PlanProduct.entries.filter { it.period == period }

    // -- Plan comparison -------------------------------------------------------

    /** One line of the comparison table, with a cell for each plan. */
    data class Row(
        val label: String,
        val free: Cell,
        val premium: Cell,
        val family: Cell,
    )

    /**
     * A titled group of rows; comparison has two, Limits then Features, and the list order is the
     * display order.
     */
    data class Section(val title: String, val rows: List<Row>)

    /** One column of the matrix. */
    sealed interface Cell {
        /**
         * Yes and No are singletons, so they carry no text and compare equal wherever they are
         * used.
         */
        data object Yes : Cell

        data object No : Cell

        /** A plan-specific qualifier ("20 a month"). */
        data class Text(val value: String) : Cell
    }

    /**
     * Shorthand for Cell.Text that keeps the rows of comparison short.
     */
    private fun t(s: String) = Cell.Text(s)

    /**
     * Built once when the object is first used; the PlanLimit caps go through toString, so BILLS
     * shows as "10" in the Free column.
     */
    val comparison: List<Section> = listOf(
        Section(
            "Limits",
            listOf(
                Row(
                    "Bills",
                    t(PlanLimit.BILLS.freeMax.toString()),
                    t("Unlimited"),
                    t("Unlimited"),
                ),
                Row(
                    "Goals",
                    t(PlanLimit.GOALS.freeMax.toString()),
                    t("Unlimited"),
                    t("Unlimited"),
                ),
                Row(
                    "Assets & accounts",
                    t(PlanLimit.HOLDINGS.freeMax.toString()),
                    t("Unlimited"),
                    t("Unlimited"),
                ),
                Row("Receipt imports", t("$FREE_RECEIPTS_PER_MONTH a month"), t("Unlimited"), t("Unlimited")),
                Row("SMS imports", t("$FREE_SMS_PER_MONTH a month"), t("Unlimited"), t("Unlimited")),
            ),
        ),
        Section(
            "Features",
            listOf(
                Row("Budgets & spending", Cell.Yes, Cell.Yes, Cell.Yes),
                Row("Bill reminders on this phone", Cell.Yes, Cell.Yes, Cell.Yes),
                Row("Net worth dashboard", Cell.Yes, Cell.Yes, Cell.Yes),
                Row("Export to CSV & PDF", Cell.Yes, Cell.Yes, Cell.Yes),
                Row("Documents vault", Cell.No, Cell.Yes, Cell.Yes),
                Row("Advanced reports & insights", Cell.No, Cell.Yes, Cell.Yes),
                Row("Extra reminder options", Cell.No, Cell.Yes, Cell.Yes),
                Row("Encrypted cloud sync & backup", t("Free during early access"), Cell.Yes, Cell.Yes),
                Row("Household", Cell.No, Cell.No, t("Up to $FAMILY_MAX_MEMBERS members")),
                Row("Joint & children's records", Cell.No, Cell.No, Cell.Yes),
            ),
        ),
    )
}
