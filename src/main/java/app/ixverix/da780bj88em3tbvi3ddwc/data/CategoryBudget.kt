/*
 * Records one category's budget amount, rollover flag and starting month; only positive amounts
 * count as set.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class CategoryBudget(
    val categoryID: String,
    @Serializable(with = BigDecimalSerializer::class) val amount: BigDecimal,
    val rollover: Boolean = false,
    val startMonth: String,
) {
    val isSet: Boolean get() = amount.signum() > 0
}
