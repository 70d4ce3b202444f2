/*
 * Holds what was read from a receipt: four optional fields wrapped in Read, the line items and the
 * read's source. foundAnything reports whether the read produced anything.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Fields read from a receipt. `source` records where the read came from.
 */
data class ReceiptDraft(
    val merchant: Read<String> = Read.none(),
    val date: Read<LocalDate> = Read.none(),
    val total: Read<BigDecimal> = Read.none(),
    val currency: Read<CurrencyCode> = Read.none(),
    val items: List<ReceiptItem> = emptyList(),
    val source: ReadSource = ReadSource.NONE,
) {
    /**
     * Items count on their own, so this is true even when all four fields are null.
     */
    val foundAnything: Boolean
        get() = listOf(merchant.value, date.value, total.value, currency.value)
            .any { it != null } || items.isNotEmpty()

    companion object {
        val EMPTY = ReceiptDraft()
    }
}
