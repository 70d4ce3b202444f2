/*
 * Pairs one receipt line's description with its amount.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

data class ReceiptItem(
    val description: String,
    val amount: BigDecimal,
)
