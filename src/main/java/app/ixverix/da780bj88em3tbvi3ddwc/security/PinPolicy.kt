/*
 * Decides PIN submissions and relocking from a LockConfig without storing anything itself. check
 * returns the next config for the caller to persist plus a PinResult, and locksOnReturn compares
 * time away with the timeout.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

object PinPolicy {
    const val MAX_ATTEMPTS = 10

    /** Lockout wait, in milliseconds, after this many failed attempts. */
    fun waitAfter(failures: Int): Long = when (failures) {
        in Int.MIN_VALUE..4 -> 0L
        // Waits escalate from the fifth failure: 30 s, 1 min, 5 min, 15 min, then one hour.
        5 -> 30_000L
        6 -> 60_000L
        7 -> 300_000L
        8 -> 900_000L
        else -> 3_600_000L
    }

    /**
     * Evaluate one submission against the config, returning the config to
     * persist and a result to show.
     *
     * Takes the verifier as a function rather than a [PinRecord].
     */
    fun check(
        config: LockConfig,
        now: Long,
        matches: () -> Boolean,
    ): Pair<LockConfig, PinResult> {
        if (config.pin == null || config.pinDisabled) {
            return config to PinResult.Disabled
        }
        // During a lockout the verifier never runs and the counter stays put, so extra tries add
        // no failures.
        if (now < config.pinLockedUntil) {
            return config to PinResult.Wait(config.pinLockedUntil - now)
        }
        if (matches()) {
            return config.copy(failedPinAttempts = 0, pinLockedUntil = 0L) to PinResult.Correct
        }

        val attempts = config.failedPinAttempts + 1
        // The tenth failure disables the PIN permanently instead of setting a wait.
        if (attempts >= MAX_ATTEMPTS) {
            return config.copy(
                failedPinAttempts = attempts,
                pinLockedUntil = 0L,
                pinDisabled = true,
            ) to PinResult.Disabled
        }
        val wait = waitAfter(attempts)
        // Example: the fifth failure sets now + 30000 and returns Wrong(5, 30000); the fourth sets
        // no lockout.
        return config.copy(
            failedPinAttempts = attempts,
            pinLockedUntil = if (wait > 0) now + wait else 0L,
        ) to PinResult.Wrong(MAX_ATTEMPTS - attempts, wait)
    }

    /**
     * Whether returning from the background should raise the lock screen.
     *
     * A null [backgroundedAt] never locks. The wait is the larger of the
     * configured timeout and [graceMs].
     */
    fun locksOnReturn(config: LockConfig, backgroundedAt: Long?, now: Long, graceMs: Long = 0L): Boolean {
        if (!config.enabled) return false
        if (backgroundedAt == null) return false
        // With ONE_MINUTE and no grace, 59 s away gives 59000 < 60000 and stays unlocked.
        return now - backgroundedAt >= maxOf(config.timeout.seconds * 1000L, graceMs)
    }
}
