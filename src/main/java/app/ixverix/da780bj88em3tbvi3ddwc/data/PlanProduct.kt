/*
 * Each entry is a sellable subscription; PlanCatalog.products filters these by period, so a new
 * entry joins its period's list automatically. Both Premium entries share one subscription id and
 * entitlement and differ only in base plan id.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * What can be sold: each product ties a plan and billing period to its Play
 * subscription and base plan ids and the entitlement it grants.
 */
enum class PlanProduct(
    val plan: WealthPlan,
    val period: BillingPeriod,
    /** Play product id. */
    val subscriptionId: String,
    /** Play base plan id. */
    val basePlanId: String,
    /** Entitlement granted with this product. */
    val entitlementId: String,
    val label: String,
) {
    /**
     * playProductId here is "wealthos_premium:monthly", which is what separates it from
     * PREMIUM_YEARLY.
     */
    PREMIUM_MONTHLY(WealthPlan.PREMIUM, BillingPeriod.MONTHLY, "wealthos_premium", "monthly", "premium", "Premium Monthly"),
    PREMIUM_YEARLY(WealthPlan.PREMIUM, BillingPeriod.YEARLY, "wealthos_premium", "annual", "premium", "Premium Yearly"),
    /**
     * The only Family product, so products(MONTHLY) returns no Family entry.
     */
    FAMILY_YEARLY(WealthPlan.FAMILY, BillingPeriod.YEARLY, "wealthos_family", "annual", "family", "Family Yearly"),
    /**
     * The semicolon ends the entries; it is required because a member follows.
     */
    ;

    /** The `subscriptionId:basePlanId` tag. */
    val playProductId: String get() = "$subscriptionId:$basePlanId"
}
