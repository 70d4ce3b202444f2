/*
 * One serializable cash-flow entry; id and date default at construction, and amount goes through a
 * BigDecimal serializer.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class CashFlowItem(
    val id: String = newId(),
    val name: String,
    val category: CashFlowCategory,
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,
    val currency: CurrencyCode,
    val frequency: CashFlowFrequency,
    val date: Long = System.currentTimeMillis(),
) {
    /**
     * Computed from category on each read, so it is never stored or serialized.
     */
    val direction: CashFlowDirection get() = category.direction
}
