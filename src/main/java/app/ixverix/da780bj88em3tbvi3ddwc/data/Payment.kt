/*
 * Serializable record of one payment toward a bill's due cycle, keeping the bill's name and
 * category alongside its ID, with the BigDecimal amount encoded through a custom serializer.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class Payment(
    val id: String = newId(),
    val billID: String,
    val billName: String,
    val category: BillCategory,
    @Serializable(with = BigDecimalSerializer::class) val amount: BigDecimal,
    val currency: CurrencyCode,
    val paidOn: Long,
    val cycleDueDate: Long,
    val isPartial: Boolean,
    val method: String,
    val note: String = "",
    val reference: String = "",
    val receiptDocID: String? = null,
    val skipped: Boolean = false
) {
    val statusLabel: String
        get() = when {
            // Skipped is checked first, so a record that is both skipped and partial shows
            // "Skipped".
            skipped -> "Skipped"
            isPartial -> "Partial"
            else -> "Paid"
        }
}
