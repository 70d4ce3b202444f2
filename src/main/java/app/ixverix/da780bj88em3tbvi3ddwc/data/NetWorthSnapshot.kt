/*
 * A serializable net worth value for one month, kept as a BigDecimal with its currency.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class NetWorthSnapshot(
    val id: String = newId(),
    val month: Long,
    @Serializable(BigDecimalSerializer::class)
    val value: BigDecimal,
    val currency: CurrencyCode,
)
