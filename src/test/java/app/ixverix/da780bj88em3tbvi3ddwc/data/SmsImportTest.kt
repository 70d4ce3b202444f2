/*
 * Feeds pasted transaction messages through SmsImport and SmsParser and checks the drafts they
 * yield. For each draft it checks kind, account, title, amount, local time, category and how it is
 * to be saved, and it checks how a failed message and a repeated reference are flagged.
 * transactionsFor then splits one draft into the payment and its fee.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsImportTest {
    /**
     * The message times carry no zone, so they are read in this zone: 7:15 PM on the 5th becomes
     * 19:15 local.
     */
    private val zone = ZoneId.of("Africa/Nairobi")
    private val paybill = "QKJ8RPXNR8 Confirmed. Ksh1,500.00 sent to KPLC PREPAID for account 54321098765 " +
        "on 5/3/25 at 7:15 PM New M-PESA balance is Ksh3,210.50. Transaction cost, Ksh23.00."

    @Test
    fun pastedMessagesBecomeDrafts() {
        val failed = "Failed. Insufficient funds in your M-PESA account to send Ksh5,000.00 to JOHN."
        // Blank lines separate the three messages, and the paybill message appears twice.
        val drafts = SmsImport.drafts("$paybill\n\n$failed\n\n$paybill", WealthData.fresh("a"), zone)
        assertEquals(3, drafts.size)

        val d = drafts[0]
        assertEquals(SmsKind.PAYBILL, d.parsed!!.kind)
        assertEquals("54321098765", d.parsed!!.accountRef)
        assertEquals("KPLC Prepaid", d.title)
        assertEquals(bd("1500.00"), d.amount)
        assertEquals(LocalDateTime.of(2025, 3, 5, 19, 15).atZone(zone).toInstant().toEpochMilli(), d.date)
        assertEquals("utilities", d.categoryID)
        assertEquals(SmsSaveAs.EXPENSE, d.saveAs)

        // A failed transfer gives an unreadable draft with a reason rather than an error.
        assertTrue(drafts[1].isUnreadable)
        assertTrue(drafts[1].unreadableReason!!.contains("failed or reversed"))
        // The same reference pasted twice: the second copy is flagged and skipped.
        assertTrue(drafts[2].duplicate)
        assertEquals(SmsSaveAs.SKIP, drafts[2].saveAs)

        val txns = SmsImport.transactionsFor(d, zone)
        // The transaction cost becomes a second transaction, with the reference ending in -FEE and
        // the category "other".
        assertEquals(listOf(bd("1500.00"), bd("23.00")), txns.map { it.amount })
        assertEquals(listOf("QKJ8RPXNR8", "QKJ8RPXNR8-FEE"), txns.map { it.reference })
        assertEquals(listOf("utilities", "other"), txns.map { it.categoryID })
    }

    @Test
    fun bankReferenceNumberIsTheCodeAfterTheLabel() {
        val msg = "Your NCBA account has been debited KES 2,500.00 paid to JAVA HOUSE on 05/03/2025. Ref number AB12CD34."
        val read = SmsParser.parse(msg, zone) as SmsReadResult.Read
        // The reference is the code that follows "Ref number", not the word "number".
        assertEquals("AB12CD34", read.sms.reference)
    }
}
