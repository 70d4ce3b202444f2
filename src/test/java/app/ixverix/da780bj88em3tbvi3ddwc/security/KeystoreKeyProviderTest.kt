/*
 * Checks that a new KeystoreKeyProvider over the same keys folder opens data sealed for "acct-1",
 * and that the key for "acct-2" cannot open it.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class KeystoreKeyProviderTest {
    @Before
    fun setUp() {
        Host.install()
    }

    @Test
    fun keySealedIsOpenedAgainOnlyForItsScope() {
        val dir = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "keys")
        val aad = Sealed.aad("data", "acct-1")
        val sealed = Sealed.seal(KeystoreKeyProvider(dir).cipherFor("acct-1"), "secret".toByteArray(), aad)
        assertEquals("secret", String(Sealed.open(KeystoreKeyProvider(dir).cipherFor("acct-1"), sealed, aad)))
        try {
            // Opening with the other scope's key must throw CryptoException, so reaching the next
            // line fails the test.
            Sealed.open(KeystoreKeyProvider(dir).cipherFor("acct-2"), sealed, aad)
            throw AssertionError("opened with another scope's key")
        } catch (_: CryptoException) {
        }
    }
}
