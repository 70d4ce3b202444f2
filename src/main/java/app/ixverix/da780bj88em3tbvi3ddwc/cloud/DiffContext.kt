package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** Context supplied to diffing. */
data class DiffContext(
    val accountId: String,
    val userId: String,
    val householdId: String?,
    /** Membership role of the user. */
    val role: String?,
    val keyVersion: Int?,
    val now: Long,
    /** Generates a new record id. */
    val newId: () -> String,
)
