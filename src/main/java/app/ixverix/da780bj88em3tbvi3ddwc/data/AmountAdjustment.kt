package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/** A recorded change of an amount, with the old and new values and a reason. */
@Serializable
data class AmountAdjustment(
    val id: String = newId(),
    val date: Long = System.currentTimeMillis(),
    @Serializable(BigDecimalSerializer::class) val oldAmount: BigDecimal,
    @Serializable(BigDecimalSerializer::class) val newAmount: BigDecimal,
    val reason: String,
)
