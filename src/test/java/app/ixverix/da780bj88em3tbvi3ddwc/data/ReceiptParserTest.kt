/*
 * Checks that ReceiptParser drops the subtotal, tax and total lines but keeps the item lines, even
 * where an item's name contains a skip word.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ReceiptParserTest {
    @Test
    fun receiptItemNamedWithASkipWordInsideIsKept() {
        val draft = ReceiptParser.parse("QUICKMART\nPineapple 250.00\nStill water 80.00\nSubtotal 330.00\nVAT16% 45.52\nTOTAL 330.00")
        assertEquals(listOf("Pineapple", "Still water"), draft.items.map { it.description })
    }
}
