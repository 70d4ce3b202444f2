package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerOpsTest {
    private fun date(m: Int, d: Int) = DateUtil.fromLocalDate(LocalDate.of(2025, m, d))
    private fun due(b: Bill) = DateUtil.toLocalDate(b.nextDueDate)

    @Test
    fun paymentsAndSkipsMoveTheNextDueDate() {
        val bill = Bill(
            name = "Rent", provider = "Landlord", category = BillCategory.HOUSE_RENT, amount = bd(100),
            currency = CurrencyCode.KES, recurrence = Recurrence.monthly, anchorDate = date(1, 31),
        )
        var data = WealthData.fresh("a").copy(bills = listOf(bill))

        // A partial payment below the amount keeps the cycle open.
        data = LedgerOps.recordPayment(data, bill.id, bd(40), date(1, 30), partial = true)!!.data
        assertEquals(LocalDate.of(2025, 1, 31), due(data.bills[0]))
        // Reaching the amount settles it; February has no 31st.
        data = LedgerOps.recordPayment(data, bill.id, bd(60), date(1, 31), partial = true)!!.data
        assertEquals(LocalDate.of(2025, 2, 28), due(data.bills[0]))
        assertEquals(0, data.bills[0].paidTowardCycle.signum())
        // Each cycle counts from the anchor: after February comes 31 March.
        data = LedgerOps.skipCycle(data, bill.id, date(2, 28))!!.data
        assertEquals(LocalDate.of(2025, 3, 31), due(data.bills[0]))

        assertEquals(listOf(date(1, 31), date(1, 31), date(2, 28)), data.payments.map { it.cycleDueDate })
        assertEquals(listOf(false, false, true), data.payments.map { it.skipped })
        // Payments are mirrored into expenses under the bill's category; the skip is not.
        assertEquals(listOf("housing", "housing"), data.transactions.map { it.categoryID })
        assertEquals(data.payments[0].id, data.transactions[0].linkedPaymentID)
        assertNull(LedgerOps.skipCycle(data.copy(bills = listOf(data.bills[0].copy(paidTowardCycle = bd(1)))), bill.id, 0L))
    }
}
