/*
 * Models every outcome of a cloud write as one sealed type, so a `when` over it must handle
 * applied, conflict, forbidden, expired and stale-key results.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** Результат записи в облако. */
sealed interface PushResponse {
    /**
     * Only the accepted-write case carries metadata, and seq, updatedAt and ownerId are nullable,
     * so callers must handle their absence.
     */
    data class Applied(
        val version: Long,
        val seq: Long?,
        val updatedAt: Long?,
        val ownerId: String?,
        val duplicate: Boolean,
    ) : PushResponse

    /** Конфликт: [current] — текущее значение записи. */
    data class Conflict(val current: RemoteRecord) : PushResponse

    data object Forbidden : PushResponse

    data object Expired : PushResponse

    /** Устаревший ключ; [keyVersion] — актуальная версия ключа. */
    data class StaleKey(val keyVersion: Int) : PushResponse
}
