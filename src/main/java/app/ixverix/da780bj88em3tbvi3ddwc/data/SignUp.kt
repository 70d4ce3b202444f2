/*
 * Registers an account by validating name, email and password in that order, then calling the
 * provider, which either returns a session that is established at once or sends a signup code to
 * await.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind

internal suspend fun AuthManager.signUp(
    rawEmail: String, fullName: String, password: String, phone: String?,
): AuthResult {
    val email = rawEmail.trim().lowercase()
    AuthValidation.name(fullName)?.let { return AuthResult.Failed(it, "name") }
    AuthValidation.email(email)?.let { return AuthResult.Failed(it, "email") }
    AuthValidation.password(password)?.let { return AuthResult.Failed(it, "password") }

    // Failures are tied to a field so the form can flag it: an existing user marks email, a weak
    // password marks password, and other errors mark none.
    when (val r = provider.signUp(email, password, fullName.trim(), phone.orEmpty())) {
        is IdResult.Fail -> return fail(r.error,
            if (r.error == IdError.USER_EXISTS) "email" else
                if (r.error == IdError.WEAK_PASSWORD) "password" else null)
        is IdResult.Ok -> {
            pendingProfile = fullName.trim() to phone.orEmpty()
            when (r.value) {
                is SignUpReply.Session -> establish(r.value.session, password, null, SecurityEventKind.SIGNED_UP)
                SignUpReply.CodeSent -> {
                    // Held because no session exists yet, unlike the Session branch, which passes
                    // the password straight to establish.
                    pendingPassword = password
                    // Resend becomes available after one minute
                    resendAvailableAt = clock() + 60_000L
                    stage = AuthStage.AwaitingCode(email, CodePurpose.SIGNUP)
                }
            }
        }
    }
    return AuthResult.Ok
}
