package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Legacy-account password check. */
internal fun confirmLegacyPasswordOk(password: String, acct: UserAccount): Boolean =
    PasswordHasher.matches(password, acct.salt, acct.passwordHash)
