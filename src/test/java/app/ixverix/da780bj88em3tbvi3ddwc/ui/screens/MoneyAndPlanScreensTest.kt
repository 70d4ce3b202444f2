/*
 * Tests the cash-flow, document vault and plans screens on a store from signedInStore, with the
 * StubServer taken from Host.server. show supplies its own ActivityResultRegistry, whose every
 * launch is answered at once with the given Uri, so file pickers return without any activity. The
 * documents test grants a premium plan by adding an entitlement row on the server and turning on
 * sync. It then waits for the feature and checks that opening a document starts a chooser. Here
 * waitFor runs the main looper without moving its clock.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.compose.rememberNavController
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanFeature
import app.ixverix.da780bj88em3tbvi3ddwc.data.Recurrence
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthPlan
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.data.bd
import app.ixverix.da780bj88em3tbvi3ddwc.signedInStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.StubServer
import stubs.row
import stubs.ts

/** Cash flow, the document vault and the plans, on a store signed in through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoneyAndPlanScreensTest {
    @get:Rule val rule = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var store: WealthStore

    @Before
    fun setUp() {
        store = signedInStore("Achieng", PASSWORD)
        // The same server the store signed in through, so rows written to it reach this store.
        server = Host.server
    }

    /** The screen with the store and a navigator; the file picker answers with [picked]. */
    private fun show(picked: Uri? = null, screen: @Composable () -> Unit) = rule.setContent {
        // dispatchResult is called inside onLaunch, so the launcher's callback gets picked, which
        // may be null, before launch returns.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, picked)
            }
        }
        // Provided through LocalActivityResultRegistryOwner, so launchers the screen creates
        // register with this registry and not with an activity.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        AppTheme {
            CompositionLocalProvider(
                LocalStore provides store, LocalNav provides Nav(rememberNavController()),
                LocalActivityResultRegistryOwner provides owner, content = screen,
            )
        }
    }

    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test
    fun addedIncomeChangesTheMonthsSurplus() {
        store.addBill(Bill(
            name = "Rent", provider = "Landlord", category = BillCategory.HOUSE_RENT, amount = bd(10_000),
            currency = CurrencyCode.KES, recurrence = Recurrence.monthly, anchorDate = DateUtil.startOfDay(DateUtil.now()),
        ))
        show { CashFlowScreen() }
        // With the 10,000 rent and no income, the month's surplus is -10,000. After 50,000 of
        // salary it becomes 50,000 - 10,000 = 40,000.
        rule.onNodeWithText("KES -10,000").assertExists()
        rule.onNodeWithText("Add income").performClick()
        type(0, "Salary")
        type(1, "50000")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("KES 40,000").assertExists()
        rule.onNodeWithText("Salary").assertExists()
    }

    @Test
    fun paidPlanAddsRenamesAndOpensADocument() {
        val uid = store.auth.currentAccount!!.userId
        // A premium entitlement that expires 30 days from now, written straight into the server's
        // table.
        server.db.rows("entitlements").add(row(
            "user_id" to uid, "plan" to "premium", "status" to "active", "expires_at" to ts(DateUtil.addDays(DateUtil.now(), 30)),
        ))
        runBlocking { store.turnOnSync(PASSWORD) }
        // Documents unlock only once the store has picked up the entitlement; turnOnSync comes
        // before the wait.
        waitFor { store.has(PlanFeature.DOCUMENTS) }

        val file = File(app.cacheDir, "deed.pdf").apply { writeBytes("%PDF-1.4 deed".toByteArray()) }
        // The document picker answers with this file's Uri.
        show(Uri.fromFile(file)) { DocumentsScreen() }
        rule.onNodeWithContentDescription("Add document").performClick()
        type(0, "Title deed")
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        assertEquals("Title deed", store.documents.single().title)

        rule.onNodeWithText("Title deed").performClick()
        // Replacement, not input, so the old title is cleared before the new one is typed.
        rule.onNode(hasSetTextAction()).performTextReplacement("Plot deed")
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        assertEquals("Plot deed", store.documents.single().title)

        rule.onNodeWithText("Plot deed").performClick()
        rule.onNodeWithText("Open").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser wraps a VIEW intent whose data authority is the package name plus ".files",
        // so the document is handed out through that provider rather than as a raw file path.
        assertEquals(Intent.ACTION_VIEW to "${app.packageName}.files", view.action to view.data?.authority)
    }

    @Test
    fun freePlanIsCurrentAndPaidPlansAreNotOnSale() {
        show { PlansScreen() }
        // The "Current plan" label must sit beside "Free", not beside a paid plan.
        rule.onNode(hasText("Current plan") and hasAnySibling(hasText("Free"))).assertExists()
        rule.onNode(hasText("Premium Monthly: Google Play billing isn't connected yet")).performScrollTo()
        // The first toggleable node is the one that records interest in Premium, as the assertion
        // that follows shows.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(store.wantsNotice(WealthPlan.PREMIUM))
    }

    /** Runs the main looper until [done], as the app's main thread would. */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        // idle() runs only tasks that are already due, unlike the clock-advancing loop in
        // CloudScreensTest. The 20-second limit makes the final assertTrue fail the test rather
        // than letting it hang.
        while (!done() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(done())
    }

    /**
     * Used both to sign in and as the sync password passed to turnOnSync.
     */
    private companion object { const val PASSWORD = "secret123" }
}
