/*
 * Holds one serializable money entry: kind, amount in a currency, category, optional payment, bill
 * and receipt links, and adjustments.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * When id or createdAt are absent on construction or decoding, each gets a fresh value from
 * newId() or the current clock.
 */
@Serializable
data class Transaction(
    val id: String = newId(),
    val kind: TxnKind,
    val title: String,
    val date: Long,
    @Serializable(with = BigDecimalSerializer::class) val amount: BigDecimal,
    val currency: CurrencyCode,
    val categoryID: String,
    val method: String = "",
    val reference: String = "",
    val notes: String = "",
    val linkedPaymentID: String? = null,
    val linkedBillID: String? = null,
    val receiptDocID: String? = null,
    val adjustments: List<AmountAdjustment> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Only linkedPaymentID counts, so an entry with just linkedBillID set reports false.
     */
    val isLinked: Boolean get() = linkedPaymentID != null
}
