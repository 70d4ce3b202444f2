/*
 * Starts password recovery: validates the trimmed, lowercased email, asks the provider to send a
 * recovery code, then opens a one-minute resend wait and awaits that code.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

internal suspend fun AuthManager.requestPasswordReset(rawEmail: String): AuthResult {
    val email = rawEmail.trim().lowercase()
    AuthValidation.email(email)?.let { return AuthResult.Failed(it, "email") }
    return when (val r = provider.sendRecovery(email)) {
        is IdResult.Ok -> {
            // Resend becomes available after one minute
            resendAvailableAt = clock() + 60_000L
            stage = AuthStage.AwaitingCode(email, CodePurpose.RECOVERY)
            AuthResult.Ok
        }
        is IdResult.Fail -> fail(r.error, "email")
    }
}
