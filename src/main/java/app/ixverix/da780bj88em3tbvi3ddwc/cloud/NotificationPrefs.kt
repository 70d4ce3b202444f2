package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** Per-user notification preferences. */
data class NotificationPrefs(
    val householdEmail: Boolean = true,
    val householdInApp: Boolean = true,
    val securityInApp: Boolean = true,
    val signInAlerts: Boolean = false,
    val reminderEmail: Boolean = false,
)
