package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** Activity/change-history row. */
data class HistoryItem(
    val id: Long, val action: String, val actor: String, val at: Long,
    val title: String?, val fields: List<String>, val recordId: String?, val kind: String?,
    val target: String?,
)
