/*
 * Lists the states the login gate can render, each carrying the data that state needs, such as the
 * email awaiting a code, the email plus legacy ID to link, or the signed-in account ID.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** What the login gate should render. */
sealed interface AuthStage {
    data object SignedOut : AuthStage
    data class AwaitingCode(val email: String, val purpose: CodePurpose, val legacyID: String? = null) : AuthStage
    /** The user has to set a new password for this email. */
    data class SetNewPassword(val email: String) : AuthStage
    data class SignedIn(val accountID: String) : AuthStage
    /** A stored session for this user could not be restored. */
    data class SessionExpired(val userId: String, val email: String) : AuthStage
    /** The email has to be linked with the legacy account identified by [legacyID]. */
    data class LinkLegacy(val email: String, val legacyID: String) : AuthStage
}
