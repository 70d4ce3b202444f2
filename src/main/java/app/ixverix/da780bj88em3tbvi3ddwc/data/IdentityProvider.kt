/*
 * Defines every account operation as a suspend call that returns IdResult, so failures arrive as
 * IdError values. Sign-up is two steps: signUp, then verifySignup with the emailed code, which
 * yields an IdSession. Recovery is three steps: sendRecovery, then verifyRecovery, whose session's
 * accessToken is what updatePassword takes.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** The identity contract: the only path to accounts. */
interface IdentityProvider {
    /** True only when accounts are configured for this build. */
    val configured: Boolean

    suspend fun signUp(
        email: String,
        password: String,
        fullName: String,
        phone: String,
    ): IdResult<SignUpReply>

    suspend fun verifySignup(email: String, code: String): IdResult<IdSession>
    suspend fun resendSignup(email: String): IdResult<Unit>
    suspend fun signIn(email: String, password: String): IdResult<IdSession>
    /**
     * Takes the session's refreshToken, not its accessToken, and returns a whole new IdSession.
     */
    suspend fun refresh(refreshToken: String): IdResult<IdSession>
    suspend fun signOut(accessToken: String): IdResult<Unit>

    suspend fun sendRecovery(email: String): IdResult<Unit>
    suspend fun verifyRecovery(email: String, code: String): IdResult<IdSession>
    suspend fun updatePassword(accessToken: String, password: String): IdResult<Unit>

    /** Deletes the account. */
    suspend fun deleteAccount(accessToken: String): IdResult<Unit>
}
