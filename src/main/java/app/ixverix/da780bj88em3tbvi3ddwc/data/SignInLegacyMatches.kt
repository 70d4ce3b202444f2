package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Checks a password against a legacy account's stored hash. */
internal fun signInLegacyMatches(password: String, legacy: UserAccount): Boolean =
    PasswordHasher.matches(password, legacy.salt, legacy.passwordHash)
