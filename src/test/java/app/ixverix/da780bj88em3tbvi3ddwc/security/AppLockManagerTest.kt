/*
 * Checks that AppLockManager keeps its PIN and failure count in files under a temporary folder.
 * manager() binds each instance to one account with PlainCodec, so every new instance sees what
 * earlier ones wrote. One test covers a lock-out that survives a restart, and the other a config
 * file that cannot be read.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun manager() = AppLockManager(tmp.root).apply { bind("acct-1") { PlainCodec } }

    @Test
    fun wrongPinsLockOutAcrossRestartUntilPasswordClears() {
        val pin = PinHasher.create("482913", PinHasher.preferredAlgorithm(35), iterations = 1_000)
        manager().update { it.copy(pin = pin) }
        val lock = manager()
        // A manager that opens with a stored PIN starts out locked.
        assertTrue(lock.locked)
        val now = 1_000_000L
        // First wrong PIN: 9 tries left and no wait.
        assertEquals(PinResult.Wrong(9, 0L), lock.tryPin("000000", now))
        repeat(3) { lock.tryPin("000000", now) }
        // The fifth wrong PIN leaves 5 tries and starts a 30-second wait.
        assertEquals(PinResult.Wrong(5, 30_000L), lock.tryPin("000000", now))

        // The lock-out is persisted: a fresh manager still refuses the right PIN until it ends.
        val again = manager()
        assertEquals(PinResult.Wait(30_000L), again.tryPin("482913", now))
        // Unlocking with the password clears the failure count, so the right PIN works again at
        // the same instant.
        again.unlockedWithPassword()
        assertEquals(0, manager().config.failedPinAttempts)
        assertEquals(PinResult.Correct, manager().tryPin("482913", now))
    }

    @Test
    fun unreadableConfigLocksAndKeepsTheStoredPin() {
        val pin = PinHasher.create("482913", PinHasher.preferredAlgorithm(35), iterations = 1_000)
        manager().update { it.copy(pin = pin) }
        // Delegates everything to PlainCodec except read, which always throws.
        val failing = object : TextCodec by PlainCodec {
            override fun read(file: File): String = throw IOException("unreadable")
        }
        val lock = AppLockManager(tmp.root).apply { bind("acct-1") { failing } }
        assertTrue(lock.locked)
        lock.unlockedWithPassword()
        // Unlocking with the password after a failed read must leave the stored PIN in place.
        assertNotNull(manager().config.pin)
    }
}
