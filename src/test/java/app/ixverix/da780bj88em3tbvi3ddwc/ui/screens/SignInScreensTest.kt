/*
 * Walks sign-up, a wrong password, a password reset and an expired session through the sign-in
 * screens. Gate picks each screen from store.auth.stage, as the app's navigation gate does. setUp
 * installs the test server and builds WealthStore on Robolectric's Application. Confirmation codes
 * the server would send are read back with server.codeFor. signedUp and signedOutAccount create an
 * account by calling auth directly, so a test can start past sign-up, and pastIntro composes Gate
 * and clicks through the intro to the sign-in form.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthResult
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthStage
import app.ixverix.da780bj88em3tbvi3ddwc.data.IdError
import app.ixverix.da780bj88em3tbvi3ddwc.data.IdMessages
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Host
import stubs.StubServer

/** The sign-in screens on the store as the app builds it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var server: StubServer
    private lateinit var store: WealthStore
    /**
     * Uses a random address each run, because the server lives as long as the sandbox and accounts
     * from earlier tests on it must not collide.
     */
    private val email = "ann.${UUID.randomUUID()}@example.org"

    @Before
    fun setUp() {
        // Installed first, so the store is built only after the server, keystore and settings are
        // in place.
        server = Host.install()
        store = WealthStore(RuntimeEnvironment.getApplication())
    }

    /** The auth stage's screens, picked as AppNavigation's gate picks them. */
    @Composable
    private fun Gate() = CompositionLocalProvider(LocalStore provides store) {
        AppTheme {
            when (val s = store.auth.stage) {
                AuthStage.SignedOut -> OnboardingScreen()
                is AuthStage.AwaitingCode -> CodeScreen(s)
                is AuthStage.SetNewPassword -> SetNewPasswordScreen(s)
                is AuthStage.LinkLegacy -> LinkLegacyScreen(s)
                is AuthStage.SessionExpired -> SessionExpiredScreen(s)
                is AuthStage.SignedIn -> {
                    // Keyed on the stage, so the sync runs once for each signed-in stage and again
                    // only when that stage changes.
                    LaunchedEffect(s) { store.syncAccount() }
                    // Shows SetupScreen only when the store's data already belongs to this account
                    // and onboarding is not done. Otherwise the signed-in branch shows nothing.
                    if (store.data.accountID == s.accountID && !store.settings.hasOnboarded) SetupScreen()
                }
            }
        }
    }

    /** The screen's [index]th text field, counted from the top. */
    private fun field(index: Int = 0) = rule.onAllNodes(hasSetTextAction())[index]

    /** Taps the last control showing [text], scrolled into the small test window first. */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    private fun waitFor(done: () -> Boolean) = rule.waitUntil(15_000, done)

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The auth calls suspend, so runBlocking waits for sign-up and verification to finish before
     * the test goes on.
     */
    private fun signedUp() = runBlocking {
        store.auth.signUp("Ann Lee", email, "0712345678", PASSWORD)
        // The !! fails the test if the server holds no code for the address.
        store.auth.verifyCode(server.codeFor(email)!!)
    }

    private fun signedOutAccount() { signedUp(); store.signOut() }

    private fun pastIntro() {
        rule.setContent { Gate() }
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Get started").performClick()
    }

    private fun enterCode() {
        // The code field exists only once the stage is AwaitingCode, so this waits before typing.
        waitFor { store.auth.stage is AuthStage.AwaitingCode }
        field().performTextInput(server.codeFor(email)!!)
        tap("Continue")
    }

    @Test
    fun newAccountConfirmedByCodeThenSetUp() {
        pastIntro()
        rule.onNodeWithText("Create account").performClick()
        field(0).performTextInput("Ann Lee")
        field(1).performTextInput(email)
        field(2).performTextInput("712345678")
        field(3).performTextInput(PASSWORD)
        // After the switch, "Create account" appears more than once, and tap presses the last
        // match.
        tap("Create account")
        enterCode()
        waitForText("Let's set things up")
        rule.onNodeWithText("Ann Lee").assertExists()
        tap("Get started")
        assertTrue(store.settings.hasOnboarded)
        assertEquals("Ann Lee", store.settings.userName)
    }

    @Test
    fun wrongPasswordShowsTheMessage() {
        signedOutAccount()
        pastIntro()
        field(0).performTextInput(email)
        field(1).performTextInput("wrong1234")
        tap("Sign in")
        waitForText(IdMessages.of(IdError.INVALID_CREDENTIALS))
        assertEquals(AuthStage.SignedOut, store.auth.stage)
    }

    @Test
    fun forgottenPasswordResetByCode() {
        signedOutAccount()
        pastIntro()
        tap("Forgot password?")
        field().performTextInput(email)
        tap("Send code")
        enterCode()
        waitForText("Choose a new password")
        field().performTextInput("newpass456")
        tap("Save password")
        waitFor { store.auth.stage is AuthStage.SignedIn }
        store.signOut()
        // Signing out and back in through auth shows that the server now accepts the new password.
        assertEquals(AuthResult.Ok, runBlocking { store.auth.signIn(email, "newpass456") })
    }

    @Test
    fun expiredSessionSignsInAgain() {
        signedUp()
        // Read before expire(), so the wait below can check that the session comes back for this
        // same user.
        val user = store.auth.currentAccount!!.userId
        store.auth.expire()
        rule.setContent { Gate() }
        waitForText("Sign in again")
        // The expired-session screen has a single text field, the password.
        field().performTextInput(PASSWORD)
        tap("Sign in")
        waitFor { store.auth.stage == AuthStage.SignedIn(user) }
    }

    private companion object {
        const val PASSWORD = "secret123"
    }
}
