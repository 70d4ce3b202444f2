package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Profile details of a signed-in account. */
data class AccountProfile(
    val userId: String,
    val email: String,
    val fullName: String,
    val phone: String,
) {
    /** Email confirmation is not tracked; always reported as confirmed. */
    val emailConfirmed: Boolean get() = true
}
