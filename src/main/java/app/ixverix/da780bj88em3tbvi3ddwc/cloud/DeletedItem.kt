package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** Recycle-bin item. */
data class DeletedItem(
    val recordId: String, val kind: String, val title: String, val deletedAt: Long,
    val by: String?, val canRestore: Boolean,
)
