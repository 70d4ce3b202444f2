/*
 * Checks PinHasher matching and PIN format, PinPolicy's counting of failures with its waits and
 * final disabling, and locking on return after a timeout. PinPolicy.check takes a config, a time
 * and a match test and returns the new config paired with a result, so the test passes the config
 * from one call into the next itself.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val record = PinHasher.create("482913", PinHasher.preferredAlgorithm(35), iterations = 1_000)

    @Test
    fun pinMatchesOnlyItself() {
        assertTrue(PinHasher.matches("482913", record))
        assertFalse(PinHasher.matches("482914", record))
        // A five-digit PIN and a PIN containing letters are both refused.
        assertFalse(PinHasher.validPin("12345"))
        assertFalse(PinHasher.validPin("12ab56"))
    }

    @Test
    fun failuresLockOutThenDisable() {
        var config = LockConfig(pin = record)
        var now = 1_000_000L
        var result: PinResult = PinResult.Correct
        // Four failures leave 6 tries and no wait. The fifth, below, starts a 30-second wait.
        repeat(4) { val r = PinPolicy.check(config, now) { false }; config = r.first; result = r.second }
        assertEquals(PinResult.Wrong(6, 0L), result)
        val fifth = PinPolicy.check(config, now) { false }
        config = fifth.first
        assertEquals(PinResult.Wrong(5, 30_000L), fifth.second)
        // During the wait even the right PIN is not checked.
        assertEquals(PinResult.Wait(30_000L), PinPolicy.check(config, now) { true }.second)
        // Once the wait is over, the right PIN is accepted and the count resets.
        now += 30_000L
        val right = PinPolicy.check(config, now) { true }
        assertEquals(PinResult.Correct, right.second)
        assertEquals(0, right.first.failedPinAttempts)
        // Starting from the config left by the fifth failure, MAX_ATTEMPTS more failures an hour
        // apart end in Disabled. The PIN is then unusable while the lock stays enabled.
        repeat(PinPolicy.MAX_ATTEMPTS) {
            val r = PinPolicy.check(config, now) { false }
            config = r.first; result = r.second
            now += 3_600_000L
        }
        assertEquals(PinResult.Disabled, result)
        assertFalse(config.pinUsable)
        assertTrue(config.enabled)
    }

    @Test
    fun locksOnReturnAfterTimeout() {
        val config = LockConfig(pin = record, timeout = LockTimeout.ONE_MINUTE)
        // With a one-minute timeout, 59 s away does not lock and 60 s does, while a default config
        // does not lock even after 600 s.
        assertFalse(PinPolicy.locksOnReturn(config, 0L, 59_000L))
        assertTrue(PinPolicy.locksOnReturn(config, 0L, 60_000L))
        assertFalse(PinPolicy.locksOnReturn(LockConfig(), 0L, 600_000L))
    }
}
