/*
 * Drives the home, goals, budget, lock, export and inbox screens through their controls. Each test
 * then checks the store, a captured output stream or the test server's rows. The rule hosts a real
 * ComponentActivity because the export test needs its content resolver and the activities it
 * starts. setUp takes a store from signedInStore and also Host.server, the one lazily made server
 * of this sandbox; the inbox test reads that server's notifications table. show() supplies the
 * store and a Nav through composition locals. tap() scrolls before clicking, type() reaches text
 * fields by position, and waitFor() idles the main looper on every poll.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.signedInStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.StubServer
import stubs.s

/** Home, goals, budgets, lock, export and inbox screens on a signed-in store holding the test's data. */
@RunWith(RobolectricTestRunner::class)
class ScreenFlowsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var server: StubServer
    private lateinit var store: WealthStore

    @Before
    fun setUp() {
        store = signedInStore("Ann Lee")
        server = Host.server
    }

    private fun show(content: @Composable () -> Unit) = rule.setContent {
        AppTheme {
            CompositionLocalProvider(LocalStore provides store, LocalNav provides Nav(rememberNavController())) {
                content()
            }
        }
    }

    // Screens scroll, and a tap only lands on what is in view.
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    // waitUntil alone doesn't run the main looper, where the store's own coroutines resume.
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * The index counts every node that accepts text input, from the top down, so it shifts if a
     * form gains or loses a field.
     */
    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test
    fun billAddedThroughTheFormShowsAsDueOnHome() {
        show { HomeScreen() }
        tap("Add a bill")
        type(0, "Home internet")
        // Index 1 is skipped and left as the form fills it. The amount is the third field.
        type(2, "2500")
        rule.onNodeWithText("Save").performClick()
        // BigDecimal equals also compares scale, so this passes only if the amount is stored as
        // 2500 exactly, not as 2500.00.
        assertEquals(BigDecimal("2500"), store.bills.single().amount)
        rule.onNodeWithText("Home internet").assertExists()
        rule.onNodeWithText("Total due in 7 days").assertExists()
    }

    @Test
    fun goalAddedThenContributedTo() {
        show { GoalsScreen() }
        rule.onNodeWithContentDescription("Add goal").performClick()
        type(0, "School fees")
        type(1, "1000")
        rule.onNodeWithText("Save").performClick()
        // "Add money" belongs to the new goal, which exists only after the first Save.
        tap("Add money")
        type(0, "250")
        rule.onNodeWithText("Add to goal").performClick()
        assertEquals(0, BigDecimal("250").compareTo(store.goals.single().saved))
        // 250 saved out of 1,000 is 25%, and the screen shows that figure in two places.
        rule.onAllNodesWithText("25%").assertCountEquals(2)
    }

    @Test
    fun categoryBudgetSetFromTheList() {
        show { TabPage { BudgetSection() } }
        tap("Groceries")
        type(0, "5000")
        rule.onNodeWithText("Save").performClick()
        // Looks the budget up by the id "groceries". The !! fails the test if no budget was saved.
        assertEquals(0, BigDecimal("5000").compareTo(store.budgetFor("groceries")!!.amount))
        // The test added no groceries spending, so all 5,000 is left.
        rule.onNodeWithText("KES 5,000 left").assertExists()
    }

    @Test
    fun wrongPinKeepsTheLockAndTheRightOneOpensIt() {
        store.setPin("123456")
        store.lock.lockNow()
        show { LockScreen() }
        // Presses each digit through the keypad key whose content description is that digit.
        fun enter(pin: String) = pin.forEach { rule.onNodeWithContentDescription(it.toString()).performScrollTo().performClick() }
        enter("123450")
        // Waits for the error text instead of asserting at once, since the check may finish after
        // the last tap.
        rule.waitUntil { rule.onAllNodesWithText("Wrong PIN. Try again.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(store.lock.locked)
        enter("123456")
        rule.waitUntil { !store.lock.locked }
    }

    @Test
    fun exportWritesTheChosenFile() {
        val lastMonth = DateUtil.addMonths(DateUtil.now(), -1)
        store.addTransaction(Transaction(kind = TxnKind.EXPENSE, title = "Lunch at Java", date = lastMonth, amount = BigDecimal("850"), currency = CurrencyCode.KES, categoryID = "dining"))
        val uri = Uri.parse("content://test/export.csv")
        val out = ByteArrayOutputStream()
        // Anything the app writes to this uri through the activity's resolver lands in out, which
        // the last assertion reads.
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        var closed = false
        show { ExportSheet { closed = true } }
        tap("CSV")
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Choose where to save").performClick()
        // This is the intent the sheet launched for a result. Checking its action shows the sheet
        // asked for a create-document picker.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // Answers that launch as if a location had been chosen, handing back the registered uri.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The sheet's close callback sets closed, so this waits until the sheet reports that it is
        // finished.
        rule.waitUntil(10_000) { closed }
        assertTrue("Lunch at Java" in out.toString(Charsets.UTF_8))
    }

    @Test
    fun inboxMarkedRead() {
        // The screen opens once the store has loaded the welcome notice.
        var open by mutableStateOf(false)
        show { if (open) InboxScreen() }
        waitFor { store.unreadCount == 1 }
        open = true
        rule.onNodeWithText("Welcome").assertExists()
        // Its own refresh ends before the tap, or a late answer would bring the unread notice back.
        waitFor { !store.inboxLoading }
        rule.onNodeWithText("Mark all read").performClick()
        // Checked right after the click, so the count drops locally before the server has
        // confirmed anything.
        assertEquals(0, store.unreadCount)
        rule.onNodeWithText("Mark all read").assertDoesNotExist()
        // These are the server's own row maps. When mark_notifications_read sets read_at on them,
        // this list sees the change without being filtered again.
        val mine = server.db.rows("notifications").filter { it.s("user_id") == store.auth.currentAccount!!.userId }
        // The server update comes after the local one, so it is polled for.
        waitFor { mine.all { it.s("read_at") != null } }
    }
}
