/*
 * Turns each IdError into the one sentence shown to the user, so every screen reports a given
 * failure in the same words. The mapping is a single pure function with no state, and the result
 * can go straight into the UI.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** The sentence a person reads for every failure. Kept in one place
 *  so the wording is consistent. */
object IdMessages {
    /**
     * The when has no else branch, so adding a constant to IdError stops compilation until it is
     * given wording here. Keep it that way so no error can reach the user without a message.
     */
    fun of(e: IdError): String = when (e) {
        IdError.INVALID_CREDENTIALS -> "That email and password don't match an account."
        IdError.EMAIL_NOT_CONFIRMED -> "Confirm your email first. We can send a new code."
        IdError.USER_EXISTS -> "An account with this email already exists. Sign in instead."
        IdError.CODE_INVALID -> "That code isn't right or has expired. Check it, or send a new one."
        IdError.RATE_LIMITED -> "Too many tries. Please wait a few minutes and try again."
        IdError.WEAK_PASSWORD -> "Choose a stronger password: at least 8 characters with letters and numbers."
        IdError.SESSION_GONE -> "Your session has ended. Please sign in again."
        IdError.SAME_PASSWORD -> "Choose a password you haven't used for this account."
        IdError.OFFLINE -> "You're offline. This needs an internet connection; nothing on your phone was changed."
        IdError.SERVER -> "Something went wrong on our side. Please try again."
        IdError.NOT_CONFIGURED -> "Accounts aren't switched on for this build yet. Please try again later."
        IdError.REAUTH_NEEDED -> "For your security, confirm your password again."
        IdError.TRANSFER_OWNERSHIP_FIRST -> "You own a household. Hand ownership to another member (Profile → Household) before deleting your account."
    }
}
