/*
 * Holds the whole lock state in one immutable value; PinPolicy.check returns updated copies of it
 * and locksOnReturn reads its timeout.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import kotlinx.serialization.Serializable

/**
 * Lock settings and PIN attempt state, serialized as one object.
 *
 * The timeout applies to both unlock methods, not only the PIN.
 */
@Serializable
data class LockConfig(
    val useSystem: Boolean = false,
    val pin: PinRecord? = null,
    val timeout: LockTimeout = LockTimeout.ONE_MINUTE,
    val failedPinAttempts: Int = 0,
    /** 0 when not locked out. */
    val pinLockedUntil: Long = 0L,
    /** Sticky once the wrong-attempt ceiling is reached. */
    val pinDisabled: Boolean = false,
) {
    /**
     * The lock stays on if either method is configured, even after failures have disabled the PIN.
     */
    val enabled: Boolean get() = useSystem || pin != null

    /** Whether the in-app PIN is currently offered as an unlock path. */
    val pinUsable: Boolean get() = pin != null && !pinDisabled
}
