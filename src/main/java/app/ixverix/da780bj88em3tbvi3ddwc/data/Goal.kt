/*
 * Serializable savings goal record whose BigDecimal amounts go through a custom serializer;
 * progress and completion are computed from saved and target on every read.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class Goal(
    val id: String = newId(),
    val name: String,
    val kind: GoalKind,
    @Serializable(with = BigDecimalSerializer::class) val target: BigDecimal,
    @Serializable(with = BigDecimalSerializer::class) val saved: BigDecimal,
    val currency: CurrencyCode,
    val targetDate: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Non-positive targets give 0.0; otherwise the ratio is clamped to 0..1.
     */
    val progress: Double
        get() = if (target.signum() <= 0) 0.0 else
            (divSafe(saved, target).toDouble()).coerceIn(0.0, 1.0)

    /**
     * A zero or negative target never counts as reached, even when saved equals it.
     */
    val isReached: Boolean get() = saved >= target && target.signum() > 0
}
