/*
 * Runs the bill, transaction and holding screens inside a NavHost, on a store from signedInStore,
 * and asserts on both the screen and the store's data. show sets content once with a chosen start
 * route and keeps the Nav in a field, so a test can start on the empty route and push a route
 * carrying an id. Text fields are found by their position among every node that accepts text, so
 * adding or reordering a field on a sheet shifts the indices the tests use.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.Recurrence
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.data.bd
import app.ixverix.da780bj88em3tbvi3ddwc.signedInStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

/** Bill detail, transactions and holdings screens on a signed-in store holding the test's data. */
@RunWith(RobolectricTestRunner::class)
class LedgerScreensTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var store: WealthStore
    /**
     * Assigned during composition; reading it before show has composed throws.
     */
    private lateinit var nav: Nav

    @Before
    fun setUp() {
        // Each test gets a new signed-in store, so counts such as single() start from nothing.
        store = signedInStore("Wanjiru")
    }

    private fun show(start: String) = rule.setContent {
        AppTheme {
            val controller = rememberNavController()
            // remember(controller) keeps a single Nav for the controller across recompositions.
            nav = remember(controller) { Nav(controller) }
            CompositionLocalProvider(LocalStore provides store, LocalNav provides nav) {
                NavHost(controller, start) {
                    // An empty start route, so a test can open on nothing and then push a route
                    // with an id.
                    composable("start") {}
                    composable("transactions") { TransactionsScreen() }
                    // A missing id argument becomes an empty string.
                    composable("bill/{id}") { BillDetailScreen(it.arguments?.getString("id").orEmpty()) }
                    composable("billHistory/{id}") { BillPaymentHistoryScreen(it.arguments?.getString("id").orEmpty()) }
                    composable("holdings") { HoldingsListScreen(HoldingGroup.ASSET) }
                    composable("holding/{id}") { HoldingDetailScreen(it.arguments?.getString("id").orEmpty()) }
                }
            }
        }
    }

    /**
     * index counts every node that accepts text, in tree order, including fields that belong to
     * the screen behind a sheet.
     */
    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test
    fun paymentRecordedOnTheBillShowsInItsHistory() {
        val bill = Bill(
            name = "Rent", provider = "Landlord", category = BillCategory.HOUSE_RENT, amount = bd(25_000),
            currency = CurrencyCode.KES, recurrence = Recurrence.monthly, anchorDate = DateUtil.startOfDay(DateUtil.now()),
        )
        // Added before show, so the screen reads the bill on its first composition.
        store.addBill(bill)
        show("start")
        // Pushed on the UI thread because the nav controller must be driven from the main thread.
        rule.runOnUiThread { nav.push(Routes.bill(bill.id)) }
        rule.onNodeWithText("Record payment").performClick()
        // Confirmed without typing, so the payment takes the sheet's default amount, which the
        // next line shows is the bill's 25,000.
        rule.onNodeWithText("Record").performClick()
        rule.waitForIdle()
        assertEquals(bd(25_000), store.paymentsFor(bill.id).single().amount)
        // Recording a payment moves the next due date one month ahead.
        assertEquals(DateUtil.addMonths(bill.nextDueDate, 1), store.bill(bill.id)!!.nextDueDate)

        rule.runOnUiThread { nav.push(Routes.billHistory(bill.id)) }
        rule.onNodeWithText("Total paid").assertExists()
        // The count is shown literally as "1 payments".
        rule.onNodeWithText("1 payments").assertExists()
    }

    @Test
    fun addedTransactionIsListedInItsMonthOnly() {
        show("transactions")
        rule.onNodeWithText("Add").performClick()
        // Field 0 is the screen's search; the sheet's amount, title and method follow.
        type(1, "850")
        type(2, "Naivas groceries")
        type(3, "M-Pesa")
        // The screen's own "Add" button is still present, so onLast picks the sheet's button.
        rule.onAllNodesWithText("Add").onLast().performClick()
        rule.waitForIdle()
        val t = store.transactions.single()
        assertEquals(bd(850), t.amount)
        assertEquals("M-Pesa", t.method)
        rule.onNodeWithText("Naivas groceries").assertExists()

        rule.onNodeWithContentDescription("Previous month").performClick()
        // In the previous month the transaction is gone, and the screen shows its empty text.
        rule.onNodeWithText("Naivas groceries").assertDoesNotExist()
        rule.onNodeWithText("No transactions").assertExists()
    }

    @Test
    fun addedHoldingOpensItsDetail() {
        show("holdings")
        rule.onNodeWithContentDescription("Add asset").performClick()
        type(0, "Plot in Kitengela")
        // Field 1 is left empty; the value goes in field 2.
        type(2, "1500000")
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        assertEquals(bd(1_500_000), store.holdings.single().value)

        rule.onNodeWithText("Plot in Kitengela").performClick()
        rule.onNodeWithText("Valued on").assertExists()
        // The value is formatted with its currency and thousands separators.
        rule.onNodeWithText("KES 1,500,000").assertExists()
    }
}
