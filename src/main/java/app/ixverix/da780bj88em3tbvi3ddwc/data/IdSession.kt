package app.ixverix.da780bj88em3tbvi3ddwc.data

/** A live sign-in: who it is and its tokens. */
data class IdSession(
    val userId: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val fullName: String = "",
    val phone: String = "",
)
