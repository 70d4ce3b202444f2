package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.Serializable

/**
 * A user account. Only a salt and a password hash are stored, never the raw password.
 */
@Serializable
data class UserAccount(
    val id: String = "acct-" + newId().lowercase(),
    val fullName: String,
    val email: String,
    val phone: String,
    val salt: String,
    val passwordHash: String,
    val emailVerified: Boolean = false,
    val phoneVerified: Boolean = false,
    val emailConfirmed: Boolean = false,
    /** When the email was confirmed (null = never). */
    val emailConfirmedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** What this profile is linked to (null = not linked). */
    val linkedTo: String? = null,
    /** When this profile was linked (null = not linked). */
    val linkedAt: Long? = null
) {
    /** True once the email is confirmed, or both email and phone are verified. */
    val canUseApp: Boolean get() = emailConfirmed || (emailVerified && phoneVerified)

    /** True until the email is confirmed. */
    val needsEmailConfirmation: Boolean get() = !emailConfirmed
}
