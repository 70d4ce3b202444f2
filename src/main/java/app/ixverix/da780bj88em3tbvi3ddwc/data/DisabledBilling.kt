/*
 * Billing gateway that reports itself disconnected and answers every plan offer with NotAvailable
 * and a fixed message.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Billing for builds where in-app purchase is switched off. Every offer is declined
 * with an honest message.
 */
object DisabledBilling : BillingGateway {
    override val isConnected: Boolean = false

    override fun offer(product: PlanProduct): PlanOffer = PlanOffer.NotAvailable(
        "Google Play billing isn't connected yet",
    )
}
