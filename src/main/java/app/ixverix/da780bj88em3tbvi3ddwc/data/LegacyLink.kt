/*
 * Chooses which unlinked legacy account a new sign-in should claim: a hint id wins, otherwise the
 * email match. The supplied password then decides between linking at once and asking for the old
 * password.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

// Links a legacy local account on this device to a new sign-in when one
// matches the entered email and isn't linked yet.
object LegacyLink {

    // The unlinked legacy local account a prospective sign-in should be
    // offered to import, if any (email matched case-insensitively).
    fun candidate(accounts: List<UserAccount>, email: String): UserAccount? {
        val hit = accounts.firstOrNull {
            it.email.equals(email, ignoreCase = true) && it.linkedTo == null
        }
        return hit
    }

    fun decide(
        accounts: List<UserAccount>,
        email: String,
        password: String?,
        hint: String? = null,
    ): Decision {
        // A hint naming a missing or already linked account falls back to the email match instead
        // of failing, and only when both find nothing is the result None.
        val legacy = hint
            ?.let { id -> accounts.firstOrNull { it.id == id && it.linkedTo == null } }
            ?: candidate(accounts, email)
            ?: return Decision.None
        return when {
            // A null password, or one that fails the check against the legacy salt and hash, still
            // returns the legacy id as AskOldPassword.
            password != null && PasswordHasher.matches(password, legacy.salt, legacy.passwordHash) ->
                Decision.Link(legacy.id)
            else -> Decision.AskOldPassword(legacy.id)
        }
    }

    sealed interface Decision {
        data object None : Decision
        data class Link(val legacyID: String) : Decision
        data class AskOldPassword(val legacyID: String) : Decision
    }
}
