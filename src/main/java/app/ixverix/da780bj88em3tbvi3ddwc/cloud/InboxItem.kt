/*
 * Immutable inbox message record with category, kind, text, timestamp and read flag.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

data class InboxItem(
    val id: Long,
    val category: String,
    val kind: String,
    val title: String,
    val body: String,
    val createdAt: Long,
    val read: Boolean,
)
