/*
 * Renders the Bills tab inside a small NavHost with the list and detail routes, providing the
 * signed-in store and a Nav through composition locals. Compose test actions then tap and type on
 * it. The upgrade sheet is drawn whenever store.upgradeReason is set and clears that field when
 * dismissed, so a test can see a plan limit stop the add-bill flow. Bills are built from the start
 * of today plus an offset, so the due and overdue labels can be predicted.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillStatus
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanLimit
import app.ixverix.da780bj88em3tbvi3ddwc.data.Recurrence
import app.ixverix.da780bj88em3tbvi3ddwc.data.UpgradeReason
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.data.bd
import app.ixverix.da780bj88em3tbvi3ddwc.signedInStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Bills tab, with the upgrade sheet as the app shows it, on a free signed-in store. */
@RunWith(RobolectricTestRunner::class)
class BillsScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var store: WealthStore

    @Before
    fun setUp() {
        store = signedInStore("Otieno")
    }

    /**
     * setContent may be called only once per test, so each test seeds the store first and then
     * calls show().
     */
    private fun show() = rule.setContent {
        AppTheme {
            val controller = rememberNavController()
            CompositionLocalProvider(LocalStore provides store, LocalNav provides Nav(controller)) {
                NavHost(controller, "bills") {
                    composable("bills") { BillsScreen() }
                    composable("bill/{id}") { BillDetailScreen(it.arguments?.getString("id").orEmpty()) }
                }
                // Drawn next to the NavHost and driven only by upgradeReason. Its dismiss callback
                // sets upgradeReason back to null.
                store.upgradeReason?.let { UpgradeSheet(it) { store.upgradeReason = null } }
            }
        }
    }

    private fun bill(name: String, daysFromToday: Long = 0) = Bill(
        name = name, provider = "", category = BillCategory.INTERNET, amount = bd(3_000), currency = CurrencyCode.KES,
        recurrence = Recurrence.monthly, anchorDate = DateUtil.addDays(DateUtil.startOfDay(DateUtil.now()), daysFromToday),
    )

    @Test
    fun billAddedFromTheTabIsListedDueToday() {
        show()
        rule.onNodeWithContentDescription("Add bill").performClick()
        // The text fields are found by position: the first takes the name and the third the
        // amount.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Home fibre")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("4500")
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        assertEquals(bd(4_500), store.bills.single().amount)
        rule.onNodeWithText("Due in 30 days").assertExists()
        // These texts can appear on more than one node, so only the first match is checked.
        rule.onAllNodesWithText("Home fibre").onFirst().assertExists()
        rule.onAllNodesWithText("Today").onFirst().assertExists()
    }

    @Test
    fun overdueSegmentListsTheOverdueBill() {
        // Three days past due puts the bill in the Overdue segment as "3 days late". The bill five
        // days ahead must not show there.
        store.addBill(bill("Water", daysFromToday = -3))
        store.addBill(bill("Power", daysFromToday = 5))
        show()
        rule.onNodeWithText("Overdue").performClick()
        rule.onNodeWithText("Water").assertExists()
        rule.onNodeWithText("3 days late").assertExists()
        rule.onNodeWithText("Power").assertDoesNotExist()
    }

    @Test
    fun pausedBillIsListedAndResumesFromItsDetail() {
        store.addBill(bill("Water"))
        // Paused before rendering, so the bill is reached through the Paused segment, and "Resume
        // bill" sets it back to ACTIVE.
        store.setStatus(store.bills.single().id, BillStatus.PAUSED)
        show()
        rule.onNodeWithText("Paused").performClick()
        rule.onNodeWithText("Resume bill").performClick()
        rule.waitForIdle()
        assertEquals(BillStatus.ACTIVE, store.bills.single().status)
    }

    @Test
    fun eleventhBillOnTheFreePlanOpensTheUpgradeSheet() {
        // Fills the free plan to exactly freeMax bills, so the next tap on "Add bill" goes over
        // the limit.
        repeat(PlanLimit.BILLS.freeMax) { store.addBill(bill("Bill $it", daysFromToday = 40)) }
        show()
        rule.onNodeWithContentDescription("Add bill").performClick()
        rule.waitForIdle()
        // The tap sets upgradeReason to the bills limit, and the new-bill form does not open.
        assertEquals(UpgradeReason.Limit(PlanLimit.BILLS), store.upgradeReason)
        rule.onNodeWithText("You've reached 10 bills").assertExists()
        rule.onNodeWithText("New bill").assertDoesNotExist()
        rule.onNodeWithText("See plans").performClick()
        rule.waitForIdle()
        // "See plans" marks plans as requested and closes the sheet by clearing upgradeReason.
        assertEquals(true to null, store.plansRequested to store.upgradeReason)
    }
}
