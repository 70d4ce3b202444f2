/*
 * Callers can always read data directly, while the variant says whether the snapshot is Fresh,
 * Loaded (perhaps migrated from an older schema) or NeedsAttention.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

// Outcome of loading a stored snapshot; every variant carries the data to use.
sealed interface LoadResult {
    val data: WealthData

    data class Fresh(override val data: WealthData) : LoadResult

    // `migratedFrom` is the schema version the data was upgraded from, if any.
    data class Loaded(override val data: WealthData, val migratedFrom: Int? = null) : LoadResult

    // The loaded data needs the user's attention; `info` describes the recovery.
    data class NeedsAttention(override val data: WealthData, val info: RecoveryInfo) : LoadResult
}
