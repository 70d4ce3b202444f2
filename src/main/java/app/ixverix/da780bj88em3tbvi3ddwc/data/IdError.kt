package app.ixverix.da780bj88em3tbvi3ddwc.data

/** A failure the sign-in UI can turn into a clear sentence. */
enum class IdError {
    /** Wrong email or password. */
    INVALID_CREDENTIALS,

    /** Signed up but never confirmed the email code. */
    EMAIL_NOT_CONFIRMED,

    /** An account already exists for this email. */
    USER_EXISTS,

    /** The email code is wrong or expired. */
    CODE_INVALID,

    /** Too many attempts — come back in a few minutes. */
    RATE_LIMITED,

    /** Password is too weak. */
    WEAK_PASSWORD,

    /** The saved sign-in has lapsed; the user must sign in again. */
    SESSION_GONE,

    /** A new password must differ from the current one. */
    SAME_PASSWORD,

    /** No connectivity. */
    OFFLINE,

    /** The server had a fault we don't map to the above. */
    SERVER,

    /** Account features aren't configured on this build. */
    NOT_CONFIGURED,

    /** The user must confirm their password again. */
    REAUTH_NEEDED,

    /** A household owner must hand over ownership before deleting
     *  their account. */
    TRANSFER_OWNERSHIP_FIRST,
}
