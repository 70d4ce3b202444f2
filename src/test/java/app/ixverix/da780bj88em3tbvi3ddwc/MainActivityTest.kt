/*
 * Drives MainActivity under Robolectric against the stub server that setUp installs fresh before
 * each test. The helpers start the activity and reach its WealthStore through ViewModelProvider.
 * They also poll the compose tree for text, tap the last matching node, and sign up plus onboard
 * with sample data. The tests walk the sign-up and tab flow, notification taps, shared-text and
 * shared-image intents, the inbox settings path, the timeout lock, and recovery from a missing
 * key-store entry. A random email per test instance keeps each sign-up a new account on the stub
 * server.
 */
package app.ixverix.da780bj88em3tbvi3ddwc

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.ReminderReceiver
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.security.LockTimeout
import app.ixverix.da780bj88em3tbvi3ddwc.security.Sealed
import java.io.File
import java.security.KeyStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Host
import stubs.StubServer

/** The app as it starts: MainActivity under Robolectric, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule sets no content of its own; it finds the compose tree that the Robolectric-built
     * activity sets up.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The random UUID gives every test a new address, so earlier sign-ups on the stub server never
     * collide with this one.
     */
    private val email = "ann.${UUID.randomUUID()}@example.org"

    @Before
    fun setUp() {
        // The returned stub server is kept so tests can read verification codes and edit its
        // tables.
        server = Host.install()
    }

    /**
     * setup() drives the activity through creation to resumed and visible before any test step
     * runs.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * ViewModelProvider on the activity returns the same WealthStore for repeat calls on the same
     * activity.
     */
    private fun ActivityController<MainActivity>.store() = ViewModelProvider(get())[WealthStore::class.java]

    /** Waits for a text holding [text]; each look lets the app settle, the pause lets its background work run. */
    private fun waitForText(text: String) {
        // After 15 seconds without a match, check throws IllegalStateException naming the missing
        // text, which fails the test.
        val end = System.currentTimeMillis() + 15_000
        // Substring matching lets a short needle such as "is locked" match a longer label.
        while (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" isn't on the screen" }
            Thread.sleep(50)
        }
    }

    /** Taps the last control showing [text], scrolled into view first where it sits in a scrolling form. */
    private fun tap(text: String, scroll: Boolean = false) {
        waitForText(text)
        // onLast picks the last match, so a label shown twice, like "Create account" as a link and
        // as the submit button, taps the later node.
        rule.onAllNodesWithText(text).onLast().apply { if (scroll) performScrollTo() }.performClick()
    }

    /** Signed up through the store's sign-in, onboarded with the sample data. */
    private fun ActivityController<MainActivity>.signedIn(): WealthStore = store().apply {
        // signUp and verifyCode are suspend calls, so they run blocking. The !! fails the test if
        // the stub server holds no code for this email.
        runBlocking {
            auth.signUp("Ann Lee", email, "0712345678", PASSWORD)
            auth.verifyCode(server.codeFor(email)!!)
        }
        syncAccount()
        // The sample data supplies the bills that olderReminderTapOpensItsOwnBill destructures.
        completeOnboarding("Ann Lee", CurrencyCode.KES, withSample = true)
    }

    @Test
    fun startsOnTheSignInGateThenSetupThenEachTab() {
        start()
        tap("Skip")
        tap("Get started")
        tap("Create account")
        // The four text fields are filled in screen order: name, email, phone and password. The
        // phone is typed without its leading 0.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Ann Lee")
        fields[1].performTextInput(email)
        fields[2].performTextInput("712345678")
        fields[3].performTextInput(PASSWORD)
        tap("Create account", scroll = true)
        waitForText("6-digit code")
        // On the verification screen the code field is the first text field.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(server.codeFor(email)!!)
        tap("Continue", scroll = true)
        waitForText("Let's set things up")
        tap("Get started", scroll = true)
        waitForText("Due soon")
        // Each pair is a tab label and a text that tab shows; the last pair returns to Home.
        for ((tab, shows) in listOf("Bills" to "No bills yet", "Wealth" to "Money & Assets In One Place",
            "Goals" to "Set your first goal", "Home" to "Due soon")) {
            tap(tab)
            waitForText(shows)
        }
    }

    @Test
    fun olderReminderTapOpensItsOwnBill() {
        val activity = start()
        // Destructuring takes the first two sample bills, so it needs at least two.
        val (bill, later) = activity.signedIn().data.bills
        // POST_NOTIFICATIONS is granted so the receiver can post its notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Two reminders post under codes 1 and 2. Reading notification 1 afterwards checks that
        // the earlier one still carries its own bill, not the later one's.
        ReminderReceiver().onReceive(app, Intent().putExtra("billID", bill.id).putExtra("title", bill.name).putExtra("code", 1))
        ReminderReceiver().onReceive(app, Intent().putExtra("billID", later.id).putExtra("title", later.name).putExtra("code", 2))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(bill.id, opens.getStringExtra("billID"))
        // Delivering the saved intent to the running activity opens that bill's detail, which
        // shows "Payment history".
        activity.newIntent(opens)
        waitForText("Payment history")
    }

    @Test
    fun sharedTextOpensSmsImportAndSharedImageOpensReceiptReview() {
        val activity = start()
        activity.signedIn()
        // A plain-text ACTION_SEND carrying SMS-like text should route to the SMS import screen.
        activity.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "QX12AB Confirmed. Ksh1,250.00 paid to KPLC PREPAID on 3/4/25"))
        waitForText("Import from SMS")
        val image = File(app.cacheDir, "receipt.png").apply {
            // A blank 40×40 PNG is written to the cache directory and shared as a file Uri.
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        activity.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)))
        waitForText("Review receipt")
    }

    @Test
    fun reminderTimingFromTheInboxOpensTheReminderHour() {
        val activity = start()
        val store = activity.signedIn()
        // With no notices the inbox offers its settings; the welcome notice has come in first.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); store.unreadCount == 1 }
        // Server notices are cleared only after the welcome one has arrived, so it cannot reappear
        // in the inbox.
        server.db.rows("notifications").clear()
        rule.onNodeWithContentDescription("Inbox", substring = true).performClick()
        tap("Notification settings")
        tap("Reminder timing", scroll = true)
        waitForText("Remind at 09:00")
    }

    @Test
    fun lockAfterTimeoutThenPinOpens() {
        val activity = start()
        // With the IMMEDIATELY timeout, pausing through resuming should bring up the lock screen.
        activity.signedIn().apply { setPin("135790"); setLockTimeout(LockTimeout.IMMEDIATELY) }
        activity.pause().stop().restart().start().resume()
        waitForText("is locked")
        "135790".forEach { tap(it.toString(), scroll = true) }
        waitForText("Due soon")
    }

    @Test
    fun failedLoadShowsRecoveryAndRetryOpensTheData() {
        val first = start()
        // The account's userId feeds the key-store alias built below.
        val user = first.signedIn().auth.currentAccount!!.userId
        // The first activity is destroyed so the next start() loads the records again from
        // scratch.
        first.pause().stop().destroy()
        // The records' key is gone from the phone's key store when the app starts again.
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The alias is built from Sealed.tag(user). The key is kept before deletion so the test
        // can put it back.
        val alias = "wealthos.kek.v1.${Sealed.tag(user)}"
        val key = keys.getKey(alias, null)
        keys.deleteEntry(alias)
        start()
        waitForText("Your records are locked on this phone")
        // With the entry restored before "Try again", the retry can open the records and reach the
        // home tab.
        keys.setKeyEntry(alias, key, null, null)
        tap("Try again", scroll = true)
        waitForText("Due soon")
    }

    private companion object {
        const val PASSWORD = "secret123"
    }
}
