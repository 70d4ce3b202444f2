/*
 * A purchase option is one of two cases, so a when over PlanOffer must handle both.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Whether a plan can be bought, and at what displayed price.
 */
sealed interface PlanOffer {

    /** [product] can be bought for [formattedPrice]. */
    data class Available(
        val product: PlanProduct,
        val formattedPrice: String,
    ) : PlanOffer

    /**
     * Carries a reason to show in place of a price.
     */
    data class NotAvailable(val reason: String) : PlanOffer
}
