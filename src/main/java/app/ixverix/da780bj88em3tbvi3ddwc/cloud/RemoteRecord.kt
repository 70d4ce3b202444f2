package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/**
 * Одна серверная запись: открытые метаданные (`scope`/`kind`, `seq`/`version`/`deleted`,
 * `ownerId`/`householdId`) и непрозрачный зашифрованный блоб [ciphertext].
 */
data class RemoteRecord(
    val id: String,
    val ownerId: String,
    val householdId: String?,
    val scope: String,
    val sharedWith: List<String>,
    val kind: String,
    val version: Long,
    val seq: Long,
    val ciphertext: String,
    val keyRef: String,
    val deleted: Boolean,
    val deletedAt: Long?,
    val updatedBy: String?,
    val updatedAt: Long,
)
