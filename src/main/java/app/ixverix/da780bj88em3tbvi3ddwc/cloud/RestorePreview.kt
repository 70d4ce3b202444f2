/*
 * Summarises a backup restore: counts of new and unchanged items, the conflict list, and backup
 * metadata.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/**
 * Превью восстановления из бэкапа.
 *
 * [newRecords]/[newFiles] — новые записи/файлы; [unchanged] — совпадающие; [conflicts] — расхождения.
 * [differs] — вычисляемое [conflicts].size, в `equals/hashCode` не участвует.
 */
data class RestorePreview(
    val newRecords: Int,
    val unchanged: Int,
    val conflicts: List<BackupConflict>,
    val newFiles: Int,
    val createdAt: Long,
    val appVersion: String,
) {
    /**
     * Recomputed on each read, so three conflicts give 3.
     */
    val differs: Int get() = conflicts.size
}
