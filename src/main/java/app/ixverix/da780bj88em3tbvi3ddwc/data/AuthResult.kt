/*
 * Authentication outcome: success, or a failure message with an optional field name.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Result of an authentication attempt. */
sealed interface AuthResult {
    data object Ok : AuthResult
    data class Failed(val message: String, val field: String? = null) : AuthResult
}
