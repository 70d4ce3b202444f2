/*
 * Drives the cloud screens under Robolectric against a StubServer, with one or more WealthStore
 * phones that share this app's files. setUp sets the content once, and that content reads two
 * snapshot-state fields, so show can swap the phone and the screen mid-test. Tests sign phones up
 * or in through the server, then poll store state or on-screen text with waitFor, which runs the
 * main looper with its clock advancing until sync work lands. Helpers are called in order: signUp
 * first, then syncOn, and only then synced. signInAsNewPhone wipes local sync, key and store files
 * so a second phone starts empty.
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncPhase
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Recurrence
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.data.bd
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Host
import stubs.StubServer
import stubs.row

/** The cloud screens on phones signed in to the server stand-in (a tall screen shows them whole). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CloudScreensTest {
    /**
     * The activity-backed rule gives a real ComponentActivity, which the backup test needs so that
     * shadowOf(rule.activity) can catch and answer the file-picker intents.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    /**
     * Both fields are snapshot state because setContent may run only once per test; writing them
     * in show recomposes the content made in setUp.
     */
    private var phone by mutableStateOf<WealthStore?>(null)
    private var screen by mutableStateOf<@Composable () -> Unit>({})

    @Before
    fun setUp() {
        // The server is taken before any content is set, so codeFor and db work from the first
        // helper call.
        server = Host.install()
        rule.setContent {
            val nav = Nav(rememberNavController())
            // Nothing is composed while phone is null. key(p) throws away every remembered value
            // when the phone changes, so a screen never carries state from one phone over to the
            // other.
            phone?.let { p ->
                CompositionLocalProvider(LocalStore provides p, LocalNav provides nav) { AppTheme { key(p) { screen() } } }
            }
        }
    }

    /**
     * The phone and the screen are both set before waitForIdle, so the first frame after the call
     * shows the new screen on the new phone.
     */
    private fun show(on: WealthStore, content: @Composable () -> Unit) {
        phone = on
        screen = content
        rule.waitForIdle()
    }

    /** Runs the main looper, its clock moving, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Wall-clock budget of 30 seconds; when it runs out the final assertTrue fails the test
        // rather than letting it hang.
        val until = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < until) {
            // idleFor moves the paused looper's clock 50 ms each turn, so delayed posts fire too.
            // waitForIdle then lets Compose settle, and the sleep gives background threads time to
            // post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /**
     * fetchSemanticsNodes returns an empty list rather than throwing when nothing matches, which
     * lets this be polled inside waitFor. substring matches text inside longer labels.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** A phone (all phones here start signed out) signed up to a new account; gives its email. */
    private fun signUp(p: WealthStore, name: String): String = runBlocking {
        // "Ann Lee" becomes ann.lee.<random uuid>@example.org, so each call makes a new account
        // even when tests reuse a name on the same server.
        val email = "${name.lowercase().replace(' ', '.')}.${UUID.randomUUID()}@example.org"
        p.auth.signUp(name, email, "0712345678", PW)
        // The code is the one the server recorded for this email; !! fails at once if none was
        // issued.
        p.auth.verifyCode(server.codeFor(email)!!)
        p.syncAccount()
        email
    }

    /** Another phone of the account: nothing of it on this phone before it signs in. */
    private fun signInAsNewPhone(p: WealthStore, email: String) = runBlocking {
        (app.filesDir.listFiles()!! + app.noBackupFilesDir.listFiles()!!)
            .filter { f -> listOf("sync-", "cloudkeys-", "wealthos-").any { f.name.startsWith(it) } }
            .forEach(File::delete)
        // The files removed just above sit in this app's directories, which every WealthStore here
        // uses, so the phone signs in holding only what the server gives it.
        p.auth.signIn(email, PW)
        p.syncAccount()
    }

    private fun syncOn(p: WealthStore) {
        // turnOnSync is called only once the phone reports NEEDS_SETUP; a round of synced follows
        // it.
        waitFor { p.cloudStatus.phase == SyncPhase.NEEDS_SETUP }
        runBlocking { p.turnOnSync(PW) }
        synced(p)
    }

    /**
     * Phones sync in the order given and one after another, so synced(one, two) lets two meet
     * one's change in the same call.
     */
    private fun synced(vararg ps: WealthStore) = ps.forEach { p ->
        val before = p.cloudStatus.lastSyncAt
        p.syncNow()
        // Comparing with the timestamp from before syncNow means a sync that had already finished
        // does not count, and waiting out SYNCING means the round has ended.
        waitFor { p.cloudStatus.lastSyncAt != before && p.cloudStatus.phase != SyncPhase.SYNCING }
    }

    /**
     * A monthly rent of 1,000 KES anchored at the start of today; the conflict, backup and delete
     * tests all compare against this amount.
     */
    private fun rent() = Bill(
        name = "Rent", provider = "Landlord", category = BillCategory.HOUSE_RENT, amount = bd(1_000),
        currency = CurrencyCode.KES, recurrence = Recurrence.monthly, anchorDate = DateUtil.startOfDay(DateUtil.now()),
    )

    /**
     * index picks among nodes with that label. The backup test uses 1 because the open dialog adds
     * a second "Backup password" field.
     */
    private fun typeInto(label: String, text: String, index: Int = 0) =
        rule.onAllNodesWithText(label)[index].performTextInput(text)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun syncTurnedOnShowsTheRecoveryCodeAndASecondPhoneUnlocksWithThePassword() {
        val (one, two) = WealthStore(app) to WealthStore(app)
        val email = signUp(one, "Ann Lee")
        show(one) { CloudScreen() }
        waitFor { shows("Turn on sync") }
        click("Turn on sync")
        typeInto("Account password", PW)
        click("Turn on")
        waitFor { shows("Your recovery code") }
        // Besides the recovery code on screen, the phone's own cloud state must say sync is on.
        assertTrue(one.cloud!!.enabled)

        // Phone two signs in only after one has turned sync on, so it is asked to unlock instead
        // of to set up.
        signInAsNewPhone(two, email)
        show(two) { CloudScreen() }
        waitFor { shows("Unlock with password") }
        click("Unlock with password")
        typeInto("Account password", PW)
        click("Unlock")
        waitFor { two.cloudStatus.phase == SyncPhase.SYNCED }
        assertTrue(shows("Sync now"))
    }

    @Test
    fun householdInviteAcceptedThenRoleChangedAndRemovedAndTheHistoryListsIt() {
        val (owner, member) = WealthStore(app) to WealthStore(app)
        signUp(owner, "Ann Lee")
        val memberEmail = signUp(member, "Bea Wanjiru")
        syncOn(owner)
        syncOn(member)
        // The family plan is granted by writing an entitlement row straight into the server's
        // table, with an expiry far ahead; synced(owner) then picks it up.
        server.db.rows("entitlements").add(row("user_id" to owner.auth.currentAccount!!.userId, "plan" to "family",
            "status" to "active", "expires_at" to "2099-01-01T00:00:00Z"))
        synced(owner)

        show(owner) { HouseholdScreen() }
        // The name field is the only text field on screen; onNode fails if there is more than one.
        rule.onNode(hasSetTextAction()).performTextInput("Lee home")
        click("Create household")
        waitFor { owner.cloudStatus.household != null }
        click("Invite someone")
        rule.onNode(hasSetTextAction()).performTextInput(memberEmail)
        click("Send")
        waitFor { owner.cloudStatus.household!!.invites.size == 1 }

        // The member syncs so that the owner's invite reaches its phone.
        synced(member)
        show(member) { HouseholdScreen() }
        waitFor { shows("Invite to Lee home") }
        click("Accept")
        waitFor { member.cloudStatus.household?.role == "editor" }

        // The owner syncs so that the member who accepted appears in its list.
        synced(owner)
        show(owner) { HouseholdScreen() }
        waitFor { shows("Bea Wanjiru") }
        rule.onNodeWithContentDescription("Actions for Bea Wanjiru").performClick()
        click("Make Viewer")
        waitFor { owner.cloudStatus.household!!.members.any { it.role == "viewer" } }
        rule.onNodeWithContentDescription("Actions for Bea Wanjiru").performClick()
        click("Remove")
        click("Remove") // the dialog's button
        // Only the owner is left once the removal goes through.
        waitFor { owner.cloudStatus.household!!.members.size == 1 }

        show(owner) { CloudHistoryScreen(null) }
        // The role change made above is listed in the history.
        waitFor { shows("role changed") }
    }

    @Test
    fun aConflictBetweenTwoPhonesIsSettledOnTheConflictsScreen() {
        val (one, two) = WealthStore(app) to WealthStore(app)
        val email = signUp(one, "Ann Lee")
        syncOn(one)
        val bill = rent()
        one.addBill(bill)
        synced(one)
        signInAsNewPhone(two, email)
        // The second phone is unlocked through the store rather than the screen.
        waitFor { two.cloudStatus.phase == SyncPhase.NEEDS_UNLOCK }
        runBlocking { two.unlockSync(PW) }
        synced(two)

        // Both phones edit the same bill before either syncs: one to 1,500 and two to 2,000.
        // Syncing one and then two gives two the conflict.
        one.updateBill(bill.copy(amount = bd(1_500)))
        two.updateBill(bill.copy(amount = bd(2_000)))
        synced(one, two)
        show(two) { ConflictsScreen() }
        waitFor { shows("Rent") }
        // Keeping phone two's copy means 2,000 wins; synced(two, one) uploads the choice and then
        // pulls it onto phone one.
        click("Keep mine")
        waitFor { two.cloud!!.snapshot.conflicts.isEmpty() }
        synced(two, one)
        assertEquals(bd(2_000), one.bill(bill.id)!!.amount)
    }

    @Test
    fun aBackupIsWrittenAndRestoredOverChangedData() {
        val p = WealthStore(app)
        signUp(p, "Ann Lee")
        val bill = rent()
        p.addBill(bill)
        val file = Uri.fromFile(File(app.cacheDir, "backup.wosb"))
        val activity = shadowOf(rule.activity)
        // pick answers the latest activity-for-result that the screen started, with RESULT_OK and
        // the cache file's Uri. Taking the intent consumes it, so each pick matches one button
        // press.
        fun pick() = activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))

        show(p) { BackupScreen() }
        typeInto("Backup password", "backup-pass")
        click("Save backup file")
        pick()
        waitFor { p.toast?.message == "Encrypted backup saved" }

        // The amount is changed to 5,000 after the backup, so the restore has something to put
        // back.
        p.updateBill(bill.copy(amount = bd(5_000)))
        click("Open a backup file")
        pick()
        typeInto("Backup password", "backup-pass", index = 1)
        click("Open")
        waitFor { shows("Use the backup's copy") }
        // The only toggleable node is the choice that goes with "Use the backup's copy".
        rule.onNode(isToggleable()).performClick()
        click("Restore")
        // Asserted with no wait, so the restore has already set the amount back to 1,000 when the
        // click returns.
        assertEquals(bd(1_000), p.bill(bill.id)!!.amount)
    }

    @Test
    fun aDeletedBillIsRestoredFromRecentlyDeleted() {
        val p = WealthStore(app)
        signUp(p, "Ann Lee")
        syncOn(p)
        val bill = rent()
        p.addBill(bill)
        synced(p)
        p.deleteBill(bill.id)
        // The deletion is synced before the screen opens, and the bill is then gone from the
        // store.
        synced(p)
        assertNull(p.bill(bill.id))

        show(p) { RecentlyDeletedScreen() }
        waitFor { shows("Rent") }
        click("Restore")
        waitFor { p.bill(bill.id) != null }
    }

    private companion object {
        /**
         * One password serves as the account password and as the sync password for turnOnSync and
         * unlockSync.
         */
        const val PW = "secret123"
    }
}
