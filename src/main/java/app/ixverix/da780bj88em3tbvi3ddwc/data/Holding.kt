/*
 * Describes one balance-sheet holding that serializes with kotlinx.serialization, storing value as
 * a BigDecimal through a custom serializer; group and ownedValue are computed from stored fields
 * on each read rather than kept as state.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * One holding on the balance sheet, with its value expressed in [currency].
 */
@Serializable
data class Holding(
    val id: String = newId(),
    val kind: HoldingKind,
    val name: String,
    val institution: String = "",
    @kotlinx.serialization.Serializable(with = BigDecimalSerializer::class)
    val value: BigDecimal,
    val currency: CurrencyCode,
    val ownershipPercent: Double = 100.0,
    val owner: OwnerScope = OwnerScope.PERSONAL,
    val childName: String = "",
    val valuationDate: Long = System.currentTimeMillis(),
    val interestRate: Double? = null,
    val dueDate: Long? = null,
    val notes: String = ""
) {
    /**
     * Getter-only properties like this have no backing field, so they are not serialized.
     * ownedValue multiplies value by ownershipPercent clamped to 0..100, so 150.0 counts as 100.0,
     * then passes the product and 100 to divSafe.
     */
    val group: HoldingGroup get() = kind.group
    /** Value after applying ownership percentage, clamped to 0..100. */
    val ownedValue: BigDecimal
        get() = divSafe(value * BigDecimal.valueOf(ownershipPercent.coerceIn(0.0, 100.0)), bd(100))
}
