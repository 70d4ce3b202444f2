/*
 * Drives AuthManager through sign-up with a code, wrong codes and passwords, the unconfigured
 * case, password reset and session refresh, checking each AuthResult and the AuthStage left
 * behind. A new manager comes from auth() in every step that needs one, and it reads back whatever
 * an earlier one sealed under the same keys folder. The server installed in setUp hands out the
 * verification codes that codeFor reads back, and its tokenSeconds sets how long issued tokens
 * last.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.security.KeystoreKeyProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Host
import stubs.StubServer

/** Sign-in flows through AuthManager as the app builds it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private lateinit var server: StubServer
    /**
     * The random UUID gives each test instance an address the server has not seen, so sign-up
     * never runs into an existing account.
     */
    private val email = "ann.${UUID.randomUUID()}@example.org"

    @Before
    fun setUp() {
        server = Host.install()
    }

    private fun auth(): AuthManager {
        val app = RuntimeEnvironment.getApplication()
        // Keys live under noBackupFilesDir. signUpConfirmedByCodeSignsIn builds a second manager
        // here and expects it to start with the account the first one left.
        return AuthManager.create(app, KeystoreKeyProvider(File(app.noBackupFilesDir, "keys")))
    }

    /**
     * Leaves the manager signed in. Sign-up must first move the stage to AwaitingCode for this
     * address with purpose SIGNUP, and only the code the server recorded for the address completes
     * it.
     */
    private suspend fun signedUp(a: AuthManager) {
        assertEquals(AuthResult.Ok, a.signUp("Ann Lee", email, "0712345678", PASSWORD))
        assertEquals(AuthStage.AwaitingCode(email, CodePurpose.SIGNUP), a.stage)
        assertEquals(AuthResult.Ok, a.verifyCode(server.codeFor(email)!!))
    }

    @Test
    fun signUpConfirmedByCodeSignsIn() = runBlocking {
        val a = auth()
        signedUp(a)
        val account = a.currentAccount!!
        assertEquals(AuthStage.SignedIn(account.userId), a.stage)
        assertEquals(email to "Ann Lee", account.email to account.fullName)
        // The session is kept sealed on the phone and comes back when the app starts again.
        assertEquals(account, auth().currentAccount)
    }

    @Test
    fun wrongCodeAndWrongPasswordEachGiveTheirError() = runBlocking {
        val a = auth()
        assertEquals(AuthResult.Ok, a.signUp("Ann Lee", email, "0712345678", PASSWORD))
        // Adds one to each digit modulo 10, so every digit differs from the real code: for
        // example, 4096 becomes 5107.
        val wrong = server.codeFor(email)!!.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        // A wrong code fails against the code field and keeps the stage at AwaitingCode, so the
        // real code still works afterwards.
        assertEquals(AuthResult.Failed(IdMessages.of(IdError.CODE_INVALID), "code"), a.verifyCode(wrong))
        assertTrue(a.stage is AuthStage.AwaitingCode)
        assertEquals(AuthResult.Ok, a.verifyCode(server.codeFor(email)!!))
        a.signOut()
        // A wrong password fails against the password field, and the stage stays SignedOut.
        assertEquals(AuthResult.Failed(IdMessages.of(IdError.INVALID_CREDENTIALS), "password"), a.signIn(email, "wrong1234"))
        assertEquals(AuthStage.SignedOut, a.stage)
    }

    @Test
    fun withNoAnonKeySetAccountsAreNotConfigured() {
        // Clearing the property takes away the anon key. The finally block puts back the server's
        // key, so later tests stay configured.
        System.clearProperty("supabase.anonKey")
        try {
            assertFalse(auth().configured)
        } finally {
            System.setProperty("supabase.anonKey", server.anonKey)
        }
    }

    @Test
    fun passwordResetByCode() = runBlocking {
        val a = auth()
        signedUp(a)
        a.signOut()
        assertEquals(AuthResult.Ok, a.requestPasswordReset(email))
        assertEquals(AuthResult.Ok, a.verifyCode(server.codeFor(email)!!))
        // After a reset request, the same verifyCode call leads to SetNewPassword rather than
        // SignedIn, so the purpose of the pending code decides the next stage.
        assertEquals(AuthStage.SetNewPassword(email), a.stage)
        assertEquals(AuthResult.Ok, a.setNewPassword("newpass456"))
        assertTrue(a.stage is AuthStage.SignedIn)
        a.signOut()
        // Once the new password is set, the old one no longer signs in.
        assertTrue(a.signIn(email, PASSWORD) is AuthResult.Failed)
        assertEquals(AuthResult.Ok, a.signIn(email, "newpass456"))
    }

    @Test
    fun sessionRefreshedWhenItNearsItsEnd() = runBlocking {
        val a = auth()
        signedUp(a)
        val lasting = a.accessToken
        // With a long-lived token, refreshIfNeeded still reports success but keeps the same token.
        assertTrue(a.refreshIfNeeded())
        assertEquals(lasting, a.accessToken)
        // Tokens issued from here on last 120 seconds, which the next refresh treats as near their
        // end. The finally block restores 3600 for the other tests.
        server.tokenSeconds = 120
        try {
            // A fresh sign-in is needed so that the manager holds a token issued under the shorter
            // lifetime.
            assertEquals(AuthResult.Ok, a.signIn(email, PASSWORD))
            val ending = a.accessToken!!
            assertTrue(a.refreshIfNeeded())
            assertNotEquals(ending, a.accessToken)
            // The refreshed token is accepted when the identity service is called directly.
            assertTrue(SupabaseIdentity().user(a.accessToken!!) is IdResult.Ok)
            // Once the account is gone the refresh is refused and the session ends.
            assertTrue(SupabaseIdentity().deleteAccount(a.accessToken!!) is IdResult.Ok)
            assertFalse(a.refreshIfNeeded())
            assertTrue(a.stage is AuthStage.SessionExpired)
        } finally {
            server.tokenSeconds = 3600
        }
    }

    private companion object {
        const val PASSWORD = "secret123"
    }
}
