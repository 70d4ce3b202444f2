package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** One record change to push. */
data class PushRequest(
    val changeId: String,
    val recordId: String,
    val kind: String,
    val baseVersion: Long,
    val ciphertext: String,
    val keyRef: String,
    val deleted: Boolean,
    val scope: String,
    val householdId: String?,
    val sharedWith: List<String>,
    val eventEnc: String?,
)
