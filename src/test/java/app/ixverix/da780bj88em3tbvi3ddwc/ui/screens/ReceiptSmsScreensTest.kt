/*
 * Drives the receipt review and SMS import screens under Robolectric and checks what the taps
 * leave in the store: transactions, documents, bill payments, the busy flag and toasts. setUp gets
 * the store from signedInStore. show() composes one screen inside AppTheme, with that store and a
 * Nav supplied through LocalStore and LocalNav. Receipt tests go through shareReceipt, which
 * starts the store's import on a cached PNG and polls until the import's callback fires. SMS tests
 * put consent and the message text straight into the store before composing. Text fields are
 * reached by position, so each index follows the screen's field order.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Recurrence
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.data.bd
import app.ixverix.da780bj88em3tbvi3ddwc.signedInStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ReceiptReviewScreen and SmsImportScreen on a store signed in through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReceiptSmsScreensTest {
    /**
     * This rule allows setContent only once per test, so each test composes exactly one screen,
     * including the one composed inside shareReceipt.
     */
    @get:Rule val rule = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: WealthStore

    @Before
    fun setUp() {
        store = signedInStore("Otieno Odhiambo")
    }

    private fun show(screen: @Composable () -> Unit) = rule.setContent {
        // The nav controller has to be remembered inside composition, which is why Nav is built
        // here and not held as a field.
        val nav = Nav(rememberNavController())
        AppTheme { CompositionLocalProvider(LocalStore provides store, LocalNav provides nav, content = screen) }
    }

    /** Shares a receipt image in, as MainActivity does, and opens the review when it is read. */
    private fun shareReceipt(billID: String? = null) {
        // Every test reuses the same cache file name, and each write replaces the previous bytes.
        val file = File(app.cacheDir, "receipt.png").apply { writeBytes(Base64.getDecoder().decode(PNG)) }
        var opened = false
        // A null billID leaves the receipt unattached to any bill. The lambda only flips the flag
        // that waitFor polls.
        store.beginReceiptImport(Uri.fromFile(file), billID) { opened = true }
        show { ReceiptReviewScreen() }
        waitFor { opened }
    }

    /** Lets the store's work off the main thread finish, as the app's main thread would. */
    private fun waitFor(done: () -> Boolean) {
        // Runs up to 200 rounds of idling plus a 100 ms sleep, about 20 seconds in all, and
        // returns as soon as done() holds.
        repeat(200) { if (done()) return; rule.waitForIdle(); Thread.sleep(100) }
        // Reached only after every round has failed, so a stuck import ends the test with an
        // assertion failure instead of hanging.
        assertTrue(done())
    }

    /** The screen's [i]th text field, top down. */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test
    fun sharedReceiptIsSavedAsAnExpenseWithItsImage() {
        shareReceipt()
        // Field 0 becomes the transaction's title and field 1 its amount, as the assertions below
        // check.
        field(0).performTextInput("Naivas")
        field(1).performTextInput("740")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // single() throws on zero or several entries, so these two lines also check that exactly
        // one document and one transaction were created.
        val doc = store.documents.single()
        val txn = store.transactions.single()
        // Pairs the title with compareTo's result so one assertion checks both. compareTo ignores
        // scale, so 740 and 740.00 both give 0, where equals would fail.
        assertEquals("Naivas" to 0, txn.title to bd(740).compareTo(txn.amount))
        assertEquals(doc.id, txn.receiptDocID)
        assertTrue(store.hasFile(doc))
    }

    @Test
    fun receiptSavedAsAPartPaymentOfABill() {
        val bill = Bill(name = "Rent", provider = "Landlord", category = BillCategory.HOUSE_RENT, amount = bd(1_000),
            currency = CurrencyCode.KES, recurrence = Recurrence.monthly, anchorDate = DateUtil.startOfDay(DateUtil.now()))
        // Added before shareReceipt, so the bill id passed to the import already exists in the
        // store.
        store.addBill(bill)
        shareReceipt(bill.id)
        field(1).performTextInput("400")
        // The payment control starts at "Paid in full". Tapping it and then "Partial" turns the
        // save into a part payment.
        rule.onNodeWithText("Paid in full").performScrollTo().performClick()
        rule.onNodeWithText("Partial").performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        val payment = store.paymentsFor(bill.id).single()
        assertTrue(payment.isPartial && payment.receiptDocID == store.documents.single().id)
        // The 1,000 due minus the 400 just paid leaves 600 for this cycle.
        assertEquals(0, bd(600).compareTo(store.bill(bill.id)!!.remainingThisCycle))
    }

    @Test
    fun aiReadAsksForConsentThenUsesTheReader() {
        shareReceipt()
        rule.onNodeWithText("Read with AI").performScrollTo().performClick()
        rule.onNodeWithText("Cancel").performClick()
        // Cancelling the consent prompt sends nothing, so the store never becomes busy.
        assertFalse(store.receiptBusy)
        rule.onNodeWithText("Read with AI").performScrollTo().performClick()
        rule.onNodeWithText("Send and read").performClick()
        // The stand-in reads nothing, which the store reports after the round trip.
        waitFor { !store.receiptBusy }
        assertEquals("AI couldn't find any values.", store.toast?.message)
    }

    @Test
    fun sharedBankSmsIsCorrectedAndSaved() {
        store.giveSmsConsent()
        // The text holds both a 2,350.00 debit and a 10,000.00 balance. The assertion below
        // expects the debit to be taken as the amount.
        store.smsPendingText = "Equity Bank: Your account has been debited KES 2,350.00 paid to NAIVAS WESTLANDS " +
            "on 12/03/2025 at 14:05. Ref EQ12AB34CD. Avail bal KES 10,000.00."
        show { SmsImportScreen() }
        // Field 0 comes prefilled from the parsed message, so it is cleared first. Typing alone
        // would add to the existing text.
        field(0).performTextClearance()
        field(0).performTextInput("Weekly shopping")
        rule.onNodeWithText("Save 1 message").performScrollTo().performClick()
        val txn = store.transactions.single()
        assertEquals("Weekly shopping" to 0, txn.title to bd(2_350).compareTo(txn.amount))
        assertEquals(null, store.smsPendingText)
    }

    @Test
    fun unreadableSmsSaysSo() {
        store.giveSmsConsent()
        store.smsPendingText = "Your parcel is ready for collection at the Westlands branch."
        show { SmsImportScreen() }
        rule.onNodeWithText("Couldn't read this message", ignoreCase = true).assertExists()
        rule.onNodeWithText("Couldn't find a clear amount", substring = true).assertExists()
        // Nothing in the message can be read, so the count is zero and the save button stays
        // disabled.
        rule.onNodeWithText("Save 0 messages").assertIsNotEnabled()
    }

    private companion object {
        /** A 1×1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
    }
}
