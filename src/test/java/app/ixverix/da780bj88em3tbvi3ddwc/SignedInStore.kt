package app.ixverix.da780bj88em3tbvi3ddwc

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import stubs.Host

/** The app's store on the test's Application, signed in as a new account through the server stand-in. */
fun signedInStore(name: String, password: String = "secret123"): WealthStore = runBlocking {
    val server = Host.install()
    val email = "${name.substringBefore(' ').lowercase()}.${UUID.randomUUID()}@example.org"
    WealthStore(RuntimeEnvironment.getApplication()).also {
        it.auth.signUp(name, email, "0712345678", password)
        it.auth.verifyCode(server.codeFor(email)!!)
        it.syncAccount()
    }
}
