package app.ixverix.da780bj88em3tbvi3ddwc.data

/** What to tell the user about a recovery situation. */
data class RecoveryInfo(
    val kind: RecoveryKind,
    val title: String,
    val message: String,
    val canRetry: Boolean,
)
