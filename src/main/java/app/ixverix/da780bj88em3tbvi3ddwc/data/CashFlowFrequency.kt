/*
 * Maps how often a cash flow recurs to a factor that scales an amount to its monthly equivalent.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

enum class CashFlowFrequency(val label: String) {
    MONTHLY("Monthly"), QUARTERLY("Quarterly"), YEARLY("Yearly"), ONE_TIME("One-time (this month)");

    /** Monthly-equivalent factor. */
    val monthlyFactor: BigDecimal
        get() = when (this) {
            MONTHLY -> BigDecimal.ONE
            QUARTERLY -> divSafe(BigDecimal.ONE, bd(3))
            YEARLY -> divSafe(BigDecimal.ONE, bd(12))
            // A one-time amount counts in full within its month, just as a monthly one does.
            ONE_TIME -> BigDecimal.ONE
        }
}
