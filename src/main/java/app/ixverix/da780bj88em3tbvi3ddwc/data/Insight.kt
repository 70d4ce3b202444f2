package app.ixverix.da780bj88em3tbvi3ddwc.data

/** A plain-language observation. */
data class Insight(
    val title: String,
    val detail: String,
    val icon: InsightIcon,
    val level: InsightLevel,
    val id: String = newId(),
)
