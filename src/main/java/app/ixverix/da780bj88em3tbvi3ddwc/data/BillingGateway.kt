/*
 * Contract giving billing connection state and a PlanOffer for each PlanProduct.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Access to in-app billing: whether the billing service is connected and the
 * offer for each plan product.
 */
interface BillingGateway {
    val isConnected: Boolean
    fun offer(product: PlanProduct): PlanOffer
}
