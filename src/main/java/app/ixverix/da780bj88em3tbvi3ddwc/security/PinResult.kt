/*
 * Outcomes of a PIN check: correct, wrong with attempts and delay left, a wait, or disabled.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

sealed interface PinResult {
    data object Correct : PinResult
    data class Wrong(val attemptsLeft: Int, val waitMs: Long) : PinResult
    data class Wait(val ms: Long) : PinResult
    data object Disabled : PinResult
}
