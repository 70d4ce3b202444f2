/*
 * Defines the subscription tiers, each with a display label, a tagline and an ordered list of
 * features to present.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class WealthPlan(
    val label: String,
    val tagline: String,
    val features: List<String>,
) {
    FREE(
        "Free",
        "The essentials, free for good",
        listOf(
            "Up to 10 bills, 3 goals and 10 assets",
            "Budgets and spending",
            "20 receipt and 50 SMS imports a month",
            "Bill reminders on this phone",
            "Net worth dashboard",
        ),
    ),
    PREMIUM(
        "Premium",
        "Your whole financial life",
        listOf(
            "Unlimited bills, goals and assets",
            "Unlimited receipt and SMS imports",
            "Documents vault",
            "Advanced reports and insights",
            "Encrypted cloud sync and backup",
        ),
    ),
    /**
     * FAMILY's feature list refers back to Premium instead of repeating its entries.
     */
    FAMILY(
        "Family",
        "Run the household together",
        listOf(
            "Everything in Premium",
            "Household with up to 6 members",
            "Joint and children's records",
            "Shared bills calendar",
        ),
    );

    /**
     * Every tier except FREE counts as paid.
     */
    val isPaid: Boolean get() = this != FREE
    /**
     * This is true only for FREE, so PREMIUM and FAMILY both report paid but not available.
     */
    val isAvailable: Boolean get() = this == FREE
}
