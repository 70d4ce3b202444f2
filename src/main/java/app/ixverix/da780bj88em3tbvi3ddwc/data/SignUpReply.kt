package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * What a sign-up call came back with. Either a code was sent and has to be confirmed
 * first, or the account already has a [Session].
 */
sealed interface SignUpReply {
    /** A code went to the address. Confirm it before signing in. */
    data object CodeSent : SignUpReply

    /** The account is already good to go, so just open the session. */
    data class Session(val session: IdSession) : SignUpReply
}
